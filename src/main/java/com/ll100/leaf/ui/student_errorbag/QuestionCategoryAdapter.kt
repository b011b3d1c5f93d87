package com.ll100.leaf.ui.student_errorbag

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.model.QuestionCategory

/**
 * `categoryIds` holds the selected category ids; each row shows a checked or unchecked icon from
 * it.
 */
class QuestionCategoryAdapter(questionCategories: List<QuestionCategory>, private val categoryIds: ArrayList<Long>) : g.d.a.c.a.c<QuestionCategory, g.d.a.c.a.e_2>(R.layout.errorbag_stat_group_item, questionCategories) {
    override fun o(holder: g.d.a.c.a.e_2, questionCategory: QuestionCategory) {
        with(holder.itemView) {
            findViewById<TextView>(R.id.errorbag_stat_group_item_name).text = questionCategory.name
            findViewById<TextView>(R.id.errorbag_stat_group_item_count).text = questionCategory.errorbagQuestionsCount.toString()
            val dividerView = findViewById<View>(R.id.divider_view)
            val checkIconView = findViewById<ImageView>(R.id.select_icon_image)
            checkIconView.visibility = View.VISIBLE
            // The last item in the data list hides its divider.
            if (u().last() == questionCategory) {
                dividerView.visibility = View.GONE
            }

            if (categoryIds.contains(questionCategory.id)) {
                checkIconView.setImageResource(R.drawable.select_check)
            } else {
                checkIconView.setImageResource(R.drawable.select_uncheck)
            }
        }
    }
}

/*
 * Lists Grade.options through the nested GradeAdapter and ends as soon as a row is tapped.
 * loadData hands the incoming code to the adapter so it can tick the current row. The row click
 * passes the item to selectGrade, which sets the result and finishes, and the caller reads the
 * Grade in onActivityResult. Leaving by back sets no result here.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Grade
import kotterknife.bindView

/**
 * Picks the student's grade from Grade.options, the current one ("gradeCode" extra) ticked. The
 * choice goes back as "grade" under RESULT_GRADE_CODE.
 */
@ActivityLayout(R.layout.activity_select_grade)
class SelectGradeActivity : BaseActivity3() {
    val recyclerView: RecyclerView by bindView(R.id.select_grade_list)

    companion object {
        // This is passed to setResult as the result code, not used as a request code, so callers
        // compare the result code against it.
        val RESULT_GRADE_CODE = 307
    }

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        // Null when the caller passes no code; then no grade matches and no row is ticked.
        val gradeCode = intent.getStringExtra("gradeCode")
        recyclerView.layoutManager = LinearLayoutManager(this)
        val adapter = GradeAdapter(Grade.options, gradeCode)
        // getItem gives null for a position outside the data, and let skips such a click.
        adapter.setOnItemClickListener { _, _, position ->
            adapter.getItem(position)?.let { selectGrade(it) }
        }
        recyclerView.adapter = adapter
    }

    private fun selectGrade(grade: Grade) {
        // The chosen Grade travels as the "grade" extra; finish() right after means only one tap
        // can ever set the result.
        setResult(RESULT_GRADE_CODE, Intent().putExtra("grade", grade))
        finish()
    }

    class GradeAdapter(grades: List<Grade>, private val gradeCode: String?) :
            BaseQuickAdapter<Grade, BaseViewHolder>(R.layout.item_select_grade, grades) {
        override fun convert(holder: BaseViewHolder, grade: Grade) {
            with(holder.itemView) {
                findViewById<TextView>(R.id.select_grade_name).text = grade.name
                val checkIconView = findViewById<ImageView>(R.id.select_icon_image)
                // Matches on code, not on the Grade object. INVISIBLE, unlike GONE, keeps the
                // icon's space in the layout on unticked rows.
                if (grade.code == gradeCode) {
                    checkIconView.visibility = View.VISIBLE
                    checkIconView.setImageResource(R.drawable.select_check)
                } else {
                    checkIconView.visibility = View.INVISIBLE
                }
                // Uses === (identity), so only the exact object at the end of data hides its
                // divider.
                findViewById<View>(R.id.divider_view).visibility = if (data.last() === grade) View.GONE else View.VISIBLE
            }
        }
    }
}

/*
 * Binds textbook rows with the name, the description and a cover image loaded with Glide from a
 * URL built by GlideUrlHelper. A tap anywhere on the row passes the textbook to onClickItem. The
 * divider is hidden on the row whose textbook equals the last item in the list.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.utils.GlideUrlHelper

/**
 * The constructor's context, not the row view's, starts every Glide load.
 */
class MoreTextbookAdapter(
    private val context: Context,
    moreTextBooks: MutableList<Textbook>,
    val onClickItem: (Textbook) -> Unit
) : BaseQuickAdapter<Textbook, BaseViewHolder>(R.layout.study_more_recycle_item, moreTextBooks) {

    override fun convert(holder: BaseViewHolder, textbook: Textbook) {
        with(holder.itemView) {
            val studyMoreTestNameTextView = findViewById<TextView>(R.id.study_more_test_name)
            val studyMoreTextbookImage = findViewById<ImageView>(R.id.study_more_textbook_image)
            val studyMoreTestDescriptionTextView = findViewById<TextView>(R.id.study_more_test_description)
            val dividerView = findViewById<View>(R.id.divider_view)

            studyMoreTestNameTextView.text = textbook.name
            val coverUrl = textbook.coverUrl
            val glideUrl = GlideUrlHelper.buildGlideUrl(coverUrl)
            // Loading into the same ImageView again replaces the earlier Glide request, so a
            // recycled row does not show a stale cover.
            Glide.with(this@MoreTextbookAdapter.context).load(glideUrl).into(studyMoreTextbookImage)
            studyMoreTestDescriptionTextView.text = textbook.description
            // Rebinding replaces the listener, so a recycled row passes the textbook it currently
            // shows.
            holder.itemView.setOnClickListener {
                onClickItem(textbook)
            }

            if (data.last() == textbook) {
                dividerView.visibility = View.GONE
            } else {
                dividerView.visibility = View.VISIBLE
            }
        }
    }

}

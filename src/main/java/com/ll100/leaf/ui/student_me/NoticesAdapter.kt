/*
 * Binds each NoticeReadState to a broadcast_recycle_item row. The texts come from its noticeHead,
 * and the title's colour and weight come from its readed flag. The adapter never changes readed. A
 * tap hands the whole entry to the onClickNotice callback, and whatever reacts to it decides what
 * follows. Rows are styled from the constructor's context, not the row view's.
 */
package com.ll100.leaf.ui.student_me

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.NoticeReadState
import com.ll100.leaf.utils.DateFormats

/**
 * The notice list: category, title (bold while unread) and publish date. A tap passes the row's
 * entry to onClickNotice.
 */
class NoticesAdapter(notices: MutableList<NoticeReadState>, private val context: Context, val onClickNotice: (NoticeReadState) -> Unit) :
    BaseQuickAdapter<NoticeReadState, BaseViewHolder>(R.layout.broadcast_recycle_item, notices) {

    override fun convert(holder: BaseViewHolder, noticeInfo: NoticeReadState) {
        with(holder.itemView) {
            val categoryTextView = findViewById<TextView>(R.id.broadcast_item_category_text)
            val titleTextView = findViewById<TextView>(R.id.broadcast_item_title)
            val publishedOnTextView = findViewById<TextView>(R.id.broadcast_item_published_on)
            val dividerView = findViewById<View>(R.id.divider_view)

            val notice = noticeInfo.noticeHead
            // The category is wrapped in square brackets, so a categoryText of "News" shows as
            // "[News]".
            categoryTextView.text = "[" + notice.categoryText + "]"
            titleTextView.text = notice.title
            // Only the day is shown here, in datePattern, not the time.
            publishedOnTextView.text = DateFormats.formatDate(notice.publishedAt, DateFormats.datePattern)

            // Both branches set colour and weight, so a reused row never keeps an earlier state.
            if (noticeInfo.readed) {
                // Inside with(itemView), a plain context would resolve to the View's own context.
                // The label names the adapter's constructor context explicitly.
                titleTextView.setTextColor(ContextCompat.getColor(this@NoticesAdapter.context, R.color.text_secondary_color))
                titleTextView.typeface = Typeface.DEFAULT
            } else {
                titleTextView.setTextColor(ContextCompat.getColor(this@NoticesAdapter.context, R.color.text_primary_color))
                titleTextView.typeface = Typeface.DEFAULT_BOLD
            }

            // The listener is set again on every bind, so a reused view calls back with the entry
            // it shows now.
            setOnClickListener { onClickNotice(noticeInfo) }

            // Hides the divider under the last notice only, comparing entries with equals.
            dividerView.visibility = if (data.last() == noticeInfo) View.GONE else View.VISIBLE
        }
    }
}

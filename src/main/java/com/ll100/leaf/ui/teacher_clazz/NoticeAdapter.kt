/*
 * Binds each ExpirableNotice to one list row, showing the publisher in brackets, the title, the
 * formatted publish date and a divider. Expired notices get the secondary text color and others
 * get the primary. A tap hands the notice to the intentToDetail callback, so the caller decides
 * where to navigate.
 */
package com.ll100.leaf.ui.teacher_clazz

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.ExpirableNotice
import com.ll100.leaf.utils.DateFormats

class NoticeAdapter(private val notices: List<ExpirableNotice>, private val context: Context, val intentToDetail: (e: ExpirableNotice) -> Unit) : BaseQuickAdapter<ExpirableNotice, BaseViewHolder>(R.layout.broadcast_recycle_item, notices) {

	override fun convert(holder: BaseViewHolder, notice: ExpirableNotice) {
		holder.itemView.apply {
			val titleTextView = findViewById<TextView>(R.id.broadcast_item_title)
			val publishedOnTextView = findViewById<TextView>(R.id.broadcast_item_published_on)
			val categoryTextView = findViewById<TextView>(R.id.broadcast_item_category_text)
			val dividerView = findViewById<View>(R.id.divider_view)

			categoryTextView.text = "[" + notice.publisherName + "]"
			titleTextView.text = notice.title

			// Both branches set a color because a recycled row may still hold the previous
			// notice's color.
			if (notice.isExpired) {
				titleTextView.setTextColor(ContextCompat.getColor(this@NoticeAdapter.context, R.color.text_secondary_color))
			} else {
				titleTextView.setTextColor(ContextCompat.getColor(this@NoticeAdapter.context, R.color.text_primary_color))
			}

			publishedOnTextView.text = DateFormats.formatDate(notice.publishedAt, DateFormats.datePattern)

			setOnClickListener {
				intentToDetail(notice)
			}

			// data is the adapter's current list, and the match uses equality with its last
			// element, so only the bottom row (and any item equal to it) drops the divider.
			val dataList = data
			if (notice == dataList.last()) {
				dividerView.visibility = View.GONE
			} else {
				dividerView.visibility = View.VISIBLE
			}

		}
	}
}

/*
 * Acts as a PageVisitor that shows a text entry page's text in a header TextView, hiding the view
 * when there is none.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.ui.common.testable.TextEntryPage
import com.ll100.leaf.ui.common.testable.PageVisitor

class WorkathonStatisticsPartitionHeaderView(context: Context, set: AttributeSet) : RelativeLayout(context, set), PageVisitor {

  val view: TextView
    get() = findViewById(R.id.workathon_statistics_partition_header)

  override fun visitTextEntryPage(page: TextEntryPage) {
    // Only exactly empty text hides the view; whitespace-only text stays visible.
    if (page.text == "") {
      view.visibility = View.GONE
    } else {
      view.visibility = View.VISIBLE
    }
    view.text = page.text
  }
}

/*
 * Shows a question's summary and its child nodes in two stacked layouts inflated from one XML
 * layout. Nothing is drawn in init, so render() must be called after construction. It draws the
 * summary in the selection color and the children in the primary text color, both at the same
 * width. A tap on the summary, reported through the summary renderer's onItemClick, hides the
 * summary layout and shows the children layout.
 */
package com.ll100.leaf.ui.common.testable

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.ContentNode
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.model.ParagraphNode
import com.ll100.leaf.utils.ScreenUtils
import kotterknife.bindView
import org.jetbrains.anko.dip

class QuestionDetailsView(val env: RenderEnv, val summary: List<ContentNode>, val children: List<ContentNode2>) : RelativeLayout(env.context) {
  init {
    // Inflation happens in init, before the lazily bound summaryLayout and childrenLayout are
    // first read, so their lookups find views in this hierarchy.
    LayoutInflater.from(env.context).inflate(R.layout.question_content_details_view, this)
  }

  val summaryLayout: LinearLayout by bindView(R.id.detail_summary_layout)
  val childrenLayout: LinearLayout by bindView(R.id.detail_children_layout)

  fun render() {
    val execute: () -> Unit = {
      summaryLayout.visibility = View.GONE
      childrenLayout.visibility = View.VISIBLE
    }
    // The summary nodes are wrapped in one paragraph node so they render as a single root item.
    val rootNode = ParagraphNode(); rootNode.children = summary
    // Content width: screen width minus a 25 unit margin
    val width = ScreenUtils.screenWidth(context) - context.dip(25)
    val renderer = RenderListView(env)
    renderer.render(listOf(rootNode), TextProps(17f, 17f, width, -1L, ContextCompat.getColor(context, R.color.select_circle_color)), summaryLayout, null)
    RenderListView(env).render(children, TextProps(17f, 17f, width, -1L, ContextCompat.getColor(context, R.color.text_primary_color)), childrenLayout, null)
    // Only the summary renderer gets the click handler, and it is attached after that renderer has
    // rendered.
    renderer.onItemClick = execute
  }
}

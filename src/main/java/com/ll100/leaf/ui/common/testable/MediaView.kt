/*
 * A vertical stack of a title row, a one-dip divider and a content area. bind sets the title by
 * media type, empties the content area, adds a CommonVideoView only for a video suite with a URL,
 * and renders the suite's formatted content through RenderListView. The title and divider views
 * are public so callers can restyle or show them.
 */
package com.ll100.leaf.ui.common.testable

import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.MediaType
import org.jetbrains.anko.dip

/**
 * A question's material (its suite): a title, the video when the suite is one, and the material's
 * text, rendered at the question's props. The divider under the title is hidden unless a caller
 * shows it.
 */
class MediaView(val env: RenderEnv, val props: TextProps) : LinearLayout(env.context) {
    val titleTextView = TextView(env.context)
    val titleLayout = LinearLayout(env.context)
    val dividerView = View(env.context)
    private val contentLayout = LinearLayout(env.context)

    init {
        orientation = VERTICAL
        titleTextView.textSize = 15f
        titleTextView.setTextColor(ContextCompat.getColor(env.context, R.color.text_primary_color))
        titleLayout.orientation = HORIZONTAL
        titleLayout.setPadding(0, dip(6), 0, dip(6))
        titleLayout.addView(titleTextView)
        addView(titleLayout)
        dividerView.setBackgroundColor(Color.parseColor("#E5E5E5"))
        // Starts gone; nothing in this view shows it.
        dividerView.visibility = View.GONE
        addView(dividerView, LayoutParams(LayoutParams.MATCH_PARENT, dip(1)))
        contentLayout.orientation = VERTICAL
        addView(contentLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun bind(suite: Suite) {
        // Any media type other than video gets the listening title.
        titleTextView.text = if (suite.mediaType == MediaType.video) "视频材料" else "听力材料"
        // Emptied first so binding another suite replaces the old content instead of adding to it.
        contentLayout.removeAllViews()
        val mediaUrl = suite.mediaUrl
        if (suite.mediaType == MediaType.video && mediaUrl != null) {
            val videoView = CommonVideoView(env.context)
            videoView.loadVideo(mediaUrl)
            contentLayout.addView(videoView)
        }
        if (suite.formattedContent.isNotEmpty()) {
            // Rendered under the suite's id with a fresh props.copy() on each bind; empty content
            // renders nothing.
            RenderListView(env).render(suite.formattedContent, props.copy(), contentLayout, suite.id)
        }
    }
}

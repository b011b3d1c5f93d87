/*
 * A vertical container with 10dp side margins that holds a single suite video. bindSuite creates
 * and loads the video view, and play and pause control it.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.LinearLayout
import com.ll100.leaf.model.Suite
import org.jetbrains.anko.dip

class SuiteView : LinearLayout {
    lateinit var commonVideoView: CommonVideoView

    constructor(context: Context) : super(context) {
        orientation = VERTICAL
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(getContext().dip(10), 0, getContext().dip(10), 0)
        setLayoutParams(layoutParams)
    }

    fun play() {
        // play and pause depend on bindSuite having set commonVideoView, because the lateinit
        // field throws otherwise.
        commonVideoView.videoView.startVideo()
    }

    fun pause() {
        commonVideoView.stopVideo()
    }

    fun bindSuite(suite: Suite, parentWidth: Int) {
        commonVideoView = CommonVideoView(context)
        // 16:9 video area spanning the parent's width
        val layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            parentWidth * 9 / 16
        )
        commonVideoView.setLayoutParams(layoutParams)
        // A null mediaUrl throws here.
        commonVideoView.loadVideo(suite.mediaUrl!!)
        // Each call adds another video view and points commonVideoView at the newest one.
        addView(commonVideoView)
    }
}

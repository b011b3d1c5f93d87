/*
 * An overlay frame with a fixed background color that starts hidden and is toggled with
 * showLoading. Showing it gives the activity's status bar that same color. Hiding it restores the
 * status bar color the caller passes in.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import com.ll100.leaf.base.BaseActivity

class HighlightOverlayView(context: Context) : FrameLayout(context) {

    init {
        setBackgroundColor(Color.parseColor("#1FFFFF00"))
        this.clearFocus()
        this.visibility = View.GONE
        this.bringToFront()
    }

    fun showLoading(isVisible: Boolean, activity: BaseActivity, defaultBackgroundColor: Int) {
        this.visibility = if (isVisible) View.VISIBLE else View.GONE
        if (isVisible) {
            activity.applyStatusBarColor(Color.parseColor("#1FFFFF00"))
        } else {
            activity.setStatusBarColor(defaultBackgroundColor)
        }
    }
}

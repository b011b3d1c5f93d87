/*
 * Runs after a row's content is laid out and decides the expand toggle: content shorter than 250dp
 * hides the toggle, and taller content shows it. An expanded row gets wrap-content height with the
 * collapse label and up arrow. A collapsed row is clipped to 250dp with the expand label and down
 * arrow. The listener then removes itself, so each bind applies it only once.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.ll100.bang_speak.R
import com.ll100.leaf.utils.ScreenUtils

class ExpandLayoutListener(
        private val adapter: CartQuestionBoxAdapter,
        private val contentLayout: LinearLayout,
        private val expandLayout: LinearLayout,
        private val expanded: Boolean,
        private val expandText: TextView,
        private val expandImage: ImageView
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val collapsedHeight = ScreenUtils.dpToPx(adapter.activity, 250.0f)
        if (contentLayout.height < collapsedHeight) {
            expandLayout.isVisible = false
        } else {
            expandLayout.isVisible = true
            if (expanded) {
                expandText.text = "收起题目"
                expandImage.setImageResource(R.drawable.arrow_up)
                contentLayout.setLayoutParams(LinearLayout.LayoutParams(-1, -2))
            } else {
                expandText.text = "展开题目"
                expandImage.setImageResource(R.drawable.arrow_down)
                contentLayout.layoutParams.height = collapsedHeight
            }
        }
        contentLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}

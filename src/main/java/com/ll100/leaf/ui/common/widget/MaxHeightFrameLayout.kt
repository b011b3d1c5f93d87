/*
 * A FrameLayout that caps its measured height at a fraction of the screen height. The fraction
 * comes from the maxHeightRatio attribute and defaults to 0.4.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.utils.ScreenUtils

class MaxHeightFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var maxHeight = -1f
    private var maxHeightRatio = 0.4f

    init {
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightFrameLayout)
            maxHeightRatio = a.getFloat(R.styleable.MaxHeightFrameLayout_maxHeightRatio, 0.4f)
            val screenHeight = ScreenUtils.screenHeight(context)
            // The cap is fixed once at construction, so a later change in screen height doesn't
            // update it.
            maxHeight = maxHeightRatio * screenHeight
            a.recycle()
        } else {
            maxHeight = maxHeightRatio * ScreenUtils.screenHeight(context)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the size is clamped, and the parent's mode is kept. Example: a 2000 px screen gives
        // a cap of 800, so an offered 1200 becomes 800 while 600 stays 600.
        super.onMeasure(
            widthMeasureSpec,
            View.MeasureSpec.makeMeasureSpec(
                if (MeasureSpec.getSize(heightMeasureSpec) > maxHeight) maxHeight.toInt()
                else MeasureSpec.getSize(heightMeasureSpec),
                MeasureSpec.getMode(heightMeasureSpec)
            )
        )
    }
}

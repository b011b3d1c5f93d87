/*
 * A ViewPager whose swiping can be switched off. While paging is disabled, it neither intercepts
 * nor handles touch events and returns false for both.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class ScrollControlViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    private var pagingEnabled = true

    init {
        this.pagingEnabled = true
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (this.pagingEnabled) {
            super.onInterceptTouchEvent(event)
        } else false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (this.pagingEnabled) {
            super.onTouchEvent(event)
        } else false
    }

    /**
     * setCurrentItem isn't overridden, so pages can still be changed from code while swiping is
     * off.
     */
    fun setPagingEnabled(enabled: Boolean) {
        this.pagingEnabled = enabled
    }
}

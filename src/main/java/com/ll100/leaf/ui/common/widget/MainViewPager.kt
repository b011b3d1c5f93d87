package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

/**
 * The pager of the main tabs: pages change only through the bottom navigation (currentItem), never
 * by swiping, and without the sliding animation.
 */
class MainViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean = false

  override fun onTouchEvent(event: MotionEvent): Boolean = false

  override fun setCurrentItem(item: Int) {
    super.setCurrentItem(item, false)
  }
}

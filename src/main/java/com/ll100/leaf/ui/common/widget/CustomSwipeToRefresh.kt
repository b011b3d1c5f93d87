package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlin.math.abs

/**
 * A pull-to-refresh layout that leaves horizontal drags to its children (e.g. a horizontal list
 * inside it): it only takes over a gesture that moves more vertically than sideways.
 */
class CustomSwipeToRefresh(context: Context, attrs: AttributeSet?) : SwipeRefreshLayout(context, attrs) {
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  private var downX = 0f
  private var downY = 0f
  private var horizontalDrag = false

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        downX = event.x
        downY = event.y
        horizontalDrag = false
      }
      MotionEvent.ACTION_MOVE -> {
        val dx = abs(event.x - downX)
        if (horizontalDrag || (dx > touchSlop && dx > abs(event.y - downY))) {
          horizontalDrag = true
          return false
        }
      }
    }
    return super.onInterceptTouchEvent(event)
  }
}

/*
 * Implements every OnChartGestureListener callback from MPAndroidChart with an empty body. A chart
 * gesture listener can subclass it and override only the gestures it needs, leaving the rest
 * ignored.
 */
package com.ll100.leaf.ui.common.testable

import android.view.MotionEvent
import com.github.mikephil.charting.listener.ChartTouchListener
import com.github.mikephil.charting.listener.OnChartGestureListener

open class NoOpChartGestureListener : OnChartGestureListener {
  /**
   * Each MotionEvent parameter is nullable, and these empty bodies never read it, so null events
   * pass harmlessly.
   */
  override fun onChartGestureStart(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) {
  }

  override fun onChartGestureEnd(me: MotionEvent?, lastPerformedGesture: ChartTouchListener.ChartGesture?) {
  }

  override fun onChartLongPressed(me: MotionEvent?) {
  }

  override fun onChartDoubleTapped(me: MotionEvent?) {
  }

  override fun onChartSingleTapped(me: MotionEvent?) {
  }

  override fun onChartFling(me1: MotionEvent?, me2: MotionEvent?, velocityX: Float, velocityY: Float) {
  }

  override fun onChartScale(me: MotionEvent?, scaleX: Float, scaleY: Float) {
  }

  override fun onChartTranslate(me: MotionEvent?, dX: Float, dY: Float) {
  }
}

package com.ll100.leaf.utils

import android.content.Context
import android.util.TypedValue

/**
 * Screen sizes and unit conversion, in pixels.
 */
object ScreenUtils {
  fun screenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

  fun screenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

  fun dpToPx(context: Context, dp: Float): Int {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
  }

  /**
   * Text of sp scaled points in pixels.
   */
  fun textSize(context: Context, sp: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.resources.displayMetrics)
  }

  /**
   * 1em in pixels for text of sp scaled points.
   */
  fun emToPixels(context: Context, sp: Float): Double = textSize(context, sp).toDouble()

  /**
   * 1% of the screen width in pixels.
   */
  fun percentToPixels(context: Context): Double = screenWidth(context) / 100.0
}

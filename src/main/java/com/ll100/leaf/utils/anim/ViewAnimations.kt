package com.ll100.leaf.utils.anim

import android.view.View

/**
 * Shows the view by fading it in from transparent.
 */
fun View.fadeIn(durationMillis: Long = 300) {
  alpha = 0f
  visibility = View.VISIBLE
  animate().alpha(1f).setDuration(durationMillis).start()
}

package com.ll100.leaf.utils

import android.graphics.Rect
import android.view.View

object ViewUtils {
  /**
   * Scrolls the enclosing scroll views so the whole view shows; posted with a short delay so the
   * soft keyboard opened by the focus has resized the window first.
   */
  fun scrollToSelf(view: View) {
    view.postDelayed({
      view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), false)
    }, 300)
  }
}

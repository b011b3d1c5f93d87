/*
 * A clickable span that passes its MediaTiming to the listener's onExtraSelected when tapped; with
 * a null listener a tap does nothing.
 */
package com.ll100.leaf.ui.common.testable

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.ui.student_taught.ChildListener

class TextLinkSpan(private val option: MediaTiming, private val listener: ChildListener?) : ClickableSpan() {
  override fun updateDrawState(ds: TextPaint) {
    // super is not called, so the link color is not applied and only the underline is turned off.
    ds.isUnderlineText = false
  }

  override fun onClick(view: View) {
    listener?.onExtraSelected(option)
  }
}

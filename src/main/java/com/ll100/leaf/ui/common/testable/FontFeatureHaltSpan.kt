/*
 * Span that sets the paint's font feature settings to the OpenType "halt" feature each time the
 * covered text is drawn.
 */
package com.ll100.leaf.ui.common.testable

import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance

class FontFeatureHaltSpan : CharacterStyle(), UpdateAppearance {
  override fun updateDrawState(textPaint: TextPaint) {
    textPaint.fontFeatureSettings = "halt";
  }
}

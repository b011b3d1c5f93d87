/*
 * Span that underlines its text in a style chosen by the caller, calling TextPaint's
 * setUnderlineText(int, float) through reflection with thickness 4.
 */
package com.ll100.leaf.ui.common.testable

import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance

class UnderlineStyleSpan(private val style: Int) : CharacterStyle(), UpdateAppearance {
  override fun updateDrawState(tp: TextPaint) {
    val f = TextPaint::class.java
    // Prefers the hidden setUnderlineText(int, float); falls back to a plain underline
    try {
      // The reflective lookup is repeated on every updateDrawState call.
      val setUnderlineText = f.getMethod("setUnderlineText", Int::class.javaPrimitiveType, Float::class.javaPrimitiveType)
      setUnderlineText.invoke(tp, style, 4f)
    } catch (e: Exception) {
      tp.isUnderlineText = true
    }
  }
}

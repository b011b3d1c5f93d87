package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A one-line text that scrolls (marquee) when it is too long, whether or not it has focus.
 */
class MarqueeTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
  init {
    setSingleLine(true)
    ellipsize = TextUtils.TruncateAt.MARQUEE
    marqueeRepeatLimit = -1
    isSelected = true
  }

  override fun isFocused(): Boolean = true
}

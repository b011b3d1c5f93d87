package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R

/**
 * The add/edit link of a comment label: teacher-coloured, not underlined, runs onClick when tapped.
 */
class CommentLinkSpan(private val context: Context, private val onClick: () -> Unit) : ClickableSpan() {
  override fun onClick(widget: View) {
    onClick()
  }

  override fun updateDrawState(ds: TextPaint) {
    ds.color = ContextCompat.getColor(context, R.color.teacher_theme)
    ds.isUnderlineText = false
  }
}

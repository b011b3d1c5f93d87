/*
 * Appends two characters at the end of builder and covers the first with two spans: a tinted
 * accessibility icon and an AccessibilitySpan given that position, the text view, builder, props
 * and env. Example: with builder at length 12, both spans cover [12, 13).
 */
package com.ll100.leaf.ui.common.testable

import android.text.Spannable
import android.text.SpannableStringBuilder
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.ContentNode
import com.ll100.leaf.model.NodeVisitor
import com.ll100.leaf.ui.common.widget.IconImageSpan

/**
 * Put before a question's text when the question has an accessibility text: an icon that reads
 * that text aloud when tapped (AccessibilitySpan).
 */
class AccessibilityBlock(
    private val env: RenderEnv,
    private val textView: StyledTextView,
    private val builder: SpannableStringBuilder,
    private val props: QuestionProps
) : ContentNode() {
    override fun accept(visitor: NodeVisitor) {
        val position = builder.length
        builder.append("\u2060 ")
        val icon = SpannableRenderer.tintDrawable(ContextCompat.getDrawable(env.context, R.drawable.ic_accessibility)!!, env.context)
        // Bounds set to the icon's own size, since a drawable without bounds draws nothing.
        icon.setBounds(0, 0, icon.intrinsicWidth, icon.intrinsicHeight)
        builder.setSpan(IconImageSpan(icon), position, position + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        builder.setSpan(AccessibilitySpan(position, textView, builder, props, env), position, position + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    }
}

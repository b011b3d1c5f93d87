/*
 * Builds a question's rich text into result, and replaces each input node with a one-character
 * image placeholder whose width comes from the input's size. visitInputGroupElement opens an
 * InputGroupCursor keyed by groupIndex at the current length, resets inputIndex, visits the
 * children, then stores the end offset and advances groupIndex. insertIcon records each blank's
 * start offset and width in that cursor's inputMapping, so getSpanStates gives callers the text
 * range of every group and blank. The companion holds heading scale factors and helpers for blank
 * width and icon tint.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.AnswerInput2
import com.ll100.leaf.model.InputGroupElement
import com.ll100.leaf.model.InputNode
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.TextNode
import com.ll100.leaf.ui.student_taught.ChildListener
import java.math.BigDecimal

class SpannableRenderer(
  env: RenderEnv,
  questionProps: QuestionProps,
  override val context: NodeContext,
  textView: StyledTextView,
  listener: ChildListener?,
  extraStates: Map<MediaTiming?, String>,
  tokenScores: Map<String?, BigDecimal?>
) : SpanVisitor(questionProps, env, textView, context, listener, extraStates, tokenScores) {
  /**
   * Returns the live map, not a copy, so later visits change what callers hold.
   */
  fun getSpanStates(): MutableMap<Int, InputGroupCursor> {
    return spanStates
  }

  fun insertIcon(size: String?) {
    // The blank starts at the current end of result, which becomes the placeholder's offset.
    val pos = result.length
    val drawable = ContextCompat.getDrawable(env.context, R.drawable.testbg_null)
    val iconSize = measureIconWidth(size, questionProps)
    // A single "-" carries the image span, so each blank takes one character while it draws
    // iconSize wide and as tall as the drawable.
    val placeholder = SpannableString("-").apply {
      drawable!!.setBounds(0, 0, iconSize, drawable.intrinsicHeight)
      setSpan(ImageSpan(drawable), 0, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
    }
    result.append(placeholder)
    // Remember where the blank starts and how wide it is, keyed by its index in the group
    spanStates[context.groupIndex]?.inputMapping?.put(context.inputIndex, pos to iconSize)
  }

  override fun visitTextNode(node: TextNode) {
    val content = node.buildSpannableString()
    result.append(content)
  }

  override fun visitInputNode(node: InputNode) {
    // Char questions use the smallest blank and advance inputIndex, so blanks in one group are
    // keyed 0, 1, 2 and so on.
    if (question.type == QuestionType.char) {
      insertIcon("xxs")
      context.inputIndex = context.inputIndex + 1
    }

    // Input questions size the blank from the group's input, and this branch does not advance
    // inputIndex.
    if (question.type == QuestionType.input) {
      val input = question.inputs[context.groupIndex] as AnswerInput2
      insertIcon(input.size)
    }
  }

  override fun visitInputGroupElement(node: InputGroupElement) {
    context.inputIndex = 0
    val start = result.length
    // The cursor starts at the group's first offset, and its position is overwritten with the end
    // offset once the children have been visited.
    val cursor = InputGroupCursor(start, 0, node)
    spanStates[context.groupIndex] = cursor

    for (child in node.children) {
      child.accept(this)
    }

    cursor.position = result.length
    context.groupIndex = context.groupIndex + 1
  }

  companion object {
    val SCALE_HUGE = 1.5f
    val SCALE_LARGE = 1.4f
    val SCALE_MEDIUM = 1.25f
    val SCALE_SMALL = 1.05f
    val SCALE_NORMAL = 1.0f
    val SCALE_TINY = 0.9f

    // Font scale of the heading styles tp-text-size-h1 … h6.
    fun headingScale1() = SCALE_HUGE
    fun headingScale2() = SCALE_LARGE
    fun headingScale3() = SCALE_MEDIUM
    fun headingScale4() = SCALE_SMALL
    fun headingScale5() = SCALE_NORMAL
    fun headingScale6() = SCALE_TINY

    // Blank width as a fraction of the available width, chosen by the input's size name
    fun measureIconWidth(size: String?, props: TextProps): Int {
      return (
        when (size?.lowercase()) {
          null -> props.contentWidth * 0.2
          "s" -> props.contentWidth * 0.2
          "xxs" -> props.contentWidth * 0.09
          "l" -> props.contentWidth * 0.5
          "m" -> props.contentWidth * 0.4
          "g" -> props.contentWidth * 0.9
          else -> props.contentWidth * 0.2
        }
      ).toInt()
    }

    fun tintDrawable(drawable: Drawable, env: Context): Drawable =
      DrawableCompat.wrap(drawable).apply {
        // Wraps the drawable so the tint can be applied through DrawableCompat, then tints it with
        // select_circle_color.
        DrawableCompat.setTint(this, ContextCompat.getColor(env, R.color.select_circle_color))
      }
  }

  private val questionProps: QuestionProps = questionProps
  /**
   * Maps group index to the cursor for that group.
   */
  private val spanStates = hashMapOf<Int, InputGroupCursor>()
  private val question: Question =
    questionProps.question
}

/*
 * Shows one answer option as a label view next to its rendered rich content, and recolors both to
 * show selected, correct or wrong. bind must run before handleEvent or any mark method that
 * touches textView, because props and textView are lateinit and are set only there. bind walks the
 * option's formatted nodes through a SpanVisitor into a new StyledTextView and adds it to the
 * layout. handleEvent looks up the answer state for the question's first input and colors this
 * option only when the stored answer text equals its label.
 */
package com.ll100.leaf.ui.common.testable

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.AnswerInput2
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.RichContent
import org.jetbrains.anko.dip

class OptionView(val env: RenderEnv) : LinearLayout(env.context) {
  val optionTextView: TextView
  val optionValueLayout: LinearLayout
  lateinit var props: QuestionProps
  lateinit var textView: StyledTextView
  /**
   * Gives the property setter its own JVM name so it does not clash with the setOnUserInput
   * function below.
   */
  @set:JvmName("onUserInputValue")
  var onUserInput: ((AnswerInput2, String) -> Unit)? = null
  fun setOnUserInput(listener: (AnswerInput2, String) -> Unit) {
    onUserInput = listener
  }

  init {
    LayoutInflater.from(env.context).inflate(R.layout.content_question_option_item, this)
    optionTextView = findViewById(R.id.option_value_text)
    optionValueLayout = findViewById(R.id.option_text_layout)
  }

  fun markSelected() {
    optionTextView.setTextColor(ContextCompat.getColor(env.context, R.color.select_circle_color))
    optionTextView.setBackgroundResource(R.drawable.choosed_bg_trans)
    textView.setTextColor(ContextCompat.getColor(env.context, R.color.text_primary_color))
  }

  fun markUnselected() {
    optionTextView.setTextColor(ContextCompat.getColor(env.context, R.color.default_background_color))
    optionTextView.setBackgroundResource(R.drawable.choosed_bg)
  }

  fun handleEvent(event: PageMarker) {
    if (event is EnabledFlagHolder) {
      // The cast assumes the first input is an AnswerInput2; an empty inputs list or another input
      // type throws here.
      val inputId = (props.question.inputs[0] as AnswerInput2).id
      val answerState = props.audioSource?.create(inputId)
      val phrase = optionTextView.text

      // If the event is disabled, the state is null, or the answer text differs from this label,
      // the colors stay as they are.
      if (event.enabled && answerState?.answerText == phrase) {
        // A wrong state draws in the wrong colors, a correct state in the correct colors, and any
        // other state as plainly selected.
        if (answerState?.state == AnswerState.wrong) {
          markWrong()
        } else if (answerState?.state == AnswerState.correct) {
          markCorrect()
        } else {
          markSelected()
        }
      }
    }
  }

  fun bind(option: RichContent, props: QuestionProps) {
    val value = option.value
    optionTextView.text = value
    this.props = props
    textView = StyledTextView(env, props)
    // This narrows the shared props in place. For example, contentWidth 1000 at density 2 becomes
    // 900.
    val o = props.contentWidth
    props.contentWidth = o - context.dip(50)

    val state = NodeCursor()
    state.setNodes(option.formattedContent)
    // This visitor has no child listener and empty maps for extra states and token scores, so
    // option content renders without those extras.
    val visitor = SpanVisitor(props, env, textView, state, null, HashMap(), HashMap())
    for ((index, node) in option.formattedContent.withIndex()) {
      // Sets the cursor index before each node is visited so the visitor sees the position of the
      // current node.
      state.setIndex(index)
      node.accept(visitor)
    }
    // Uses the narrowed width, so the content leaves room for the label.
    textView.setWidth(props.contentWidth)
    textView.text = visitor.result

    optionTextView.setTextSize(props.fontSize)
    optionValueLayout.addView(textView)
  }

  fun markCorrect() {
    optionTextView.setTextColor(ContextCompat.getColor(env.context, R.color.paper_correct))
    optionTextView.setBackgroundResource(R.drawable.choosed_bg_correct)
    textView.setTextColor(ContextCompat.getColor(env.context, R.color.paper_correct))
  }

  fun markWrong() {
    optionTextView.setTextColor(ContextCompat.getColor(env.context, R.color.paper_wrong))
    optionTextView.setBackgroundResource(R.drawable.choosed_bg_wrong)
    textView.setTextColor(ContextCompat.getColor(env.context, R.color.paper_wrong))
  }

  fun clearHighlight() {
    optionTextView.setTextColor(ContextCompat.getColor(env.context, R.color.text_primary_color))
    // Removes the label background entirely instead of putting back the unselected drawable.
    optionTextView.setBackground(null)
    textView.setTextColor(ContextCompat.getColor(env.context, R.color.text_primary_color))
  }
}

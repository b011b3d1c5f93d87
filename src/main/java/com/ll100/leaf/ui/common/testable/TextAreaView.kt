/*
 * Builds a multi-line EditText styled from QuestionProps and fills it with the stored answer of
 * the question's first input. After that, every change goes to onUserInput. render does the whole
 * setup; initialize, setup, setupTextArea and bind are other names for it.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.AnswerInput2
import org.jetbrains.anko.dip

/**
 * The answer box of a text (textarea) question: a multi-line field holding the answer of the
 * question's first input. Each change is passed to onUserInput.
 */
class TextAreaView(context: Context, private val props: QuestionProps) : LinearLayout(context) {
    @get:JvmName("textAreaView")
    val textArea = EditText(context)

    fun getTextArea() = textArea
    /**
     * Stays null until setOnUserInput or the property is set; until then, edits reach no one.
     */
    @set:JvmName("onUserInputValue")
    var onUserInput: ((AnswerInput2, String) -> Unit)? = null

    fun setOnUserInput(listener: (AnswerInput2, String) -> Unit) {
        onUserInput = listener
    }

    fun initialize() = render()

    fun setup() = render()

    fun setupTextArea() = render()

    fun bind() = render()

    fun render() {
        // The question must have at least one input, because first() throws on an empty list;
        // inputs after the first are not edited here.
        val input = props.question.inputs.first()
        textArea.minLines = 4
        textArea.gravity = Gravity.TOP or Gravity.START
        textArea.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        textArea.setTextSize(TypedValue.COMPLEX_UNIT_SP, props.fontSize)
        textArea.setTextColor(props.textColor)
        textArea.background = ContextCompat.getDrawable(context, R.drawable.edittext_question_char_input)
        textArea.setPadding(context.dip(10), context.dip(10), context.dip(10), context.dip(10))
        // The stored answer is loaded before the watcher is attached, so filling the field does
        // not reach onUserInput.
        textArea.setText(props.audioSource?.create(input.id)?.answerText)
        textArea.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // The callback is read at each change, so a listener set after render still
                // receives every later edit.
                onUserInput?.invoke(input, s.toString())
            }
        })
        addView(textArea, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
}

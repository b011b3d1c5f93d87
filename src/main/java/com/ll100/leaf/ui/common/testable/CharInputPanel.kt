package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.text.InputFilter
import android.widget.EditText

/**
 * The answer panel of a char question: one box per blank, one character each. The answer is the
 * boxes' characters in order, an empty box counting as a space.
 */
class CharInputPanel(context: Context) : AnswerInputLayout(context) {
    override fun bindEditText(editText: EditText, inputIndex: Int) {
        val answerText = pageData.userInputs[input.id]?.answerText
        editText.setText(answerText?.getOrNull(inputIndex)?.toString()?.trim())
        editText.filters = arrayOf(InputFilter.LengthFilter(1))
        editText.width = resolveWidth("xxs")
    }

    override fun notifyUserInput(text: String, inputIndex: Int) {
        onUserInput?.invoke(editTexts.joinToString("") { it.text.toString().ifEmpty { " " } }.trimEnd())
    }
}

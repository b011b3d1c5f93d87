/*
 * A centered LinearLayout that inflates bg_input_view into itself and shows an answer string in a
 * MarqueeTextView, which init makes non-focusable.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.ui.common.widget.MarqueeTextView
import com.ll100.leaf.utils.TypefaceCache

class AnswerInputView(context: Context) : LinearLayout(context) {

	/**
	 * These lookups run on first access, which init triggers only after the inflate has added
	 * these children.
	 */
	val answerTextView by lazy { findViewById<MarqueeTextView>(R.id.input_answer_text) }
	val answerBlankView by lazy { findViewById<View>(R.id.input_answer_blank) }

	init {
		gravity = Gravity.CENTER

		LayoutInflater.from(context).inflate(R.layout.bg_input_view, this)
		answerTextView.isFocusable = false
	}

	fun setAnswer(answerText: String?) {
		answerTextView.text = answerText
		// The typeface is loaded through TypefaceCache and set again on every call, after the
		// text.
		answerTextView.typeface = TypefaceCache.loadTypeface("fonts/Noto-Sans-SC-Regular.otf", context)
	}
}

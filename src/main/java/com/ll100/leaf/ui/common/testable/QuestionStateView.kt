/*
 * Each bind empties the view and builds one line of text for a reviewed question. The line joins
 * its inputs' answers with commas, adds their scores against the question's score, and takes a
 * colour from their states, so binding again replaces the line instead of adding a second one.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.utils.DateFormats
import org.apache.commons.math3.fraction.BigFraction
import org.jetbrains.anko.dip

/**
 * Under a reviewed question: the student's answer and its score, coloured by the answer's state.
 * Nothing is shown while the teacher has not published the scores.
 */
class QuestionStateView(context: Context) : LinearLayout(context) {
    fun bind(props: QuestionProps, state: QuestionState) {
        removeAllViews()
        if (!state.visible) {
            visibility = GONE
            return
        }
        visibility = VISIBLE
        // An input with no answer text shows a fixed placeholder, so every input keeps its place
        // in the list.
        val answers = state.inputs.joinToString(", ") { it.answerText ?: "未作答" }
        // Inputs with no score add nothing: scores of 1/2 and null sum to 1/2, and BigFraction
        // keeps the sum exact.
        val score = state.inputs.fold(BigFraction.ZERO) { sum, input -> input.score?.let { sum.add(it) } ?: sum }
        val color = when {
            // A single wrong or unfilled input outranks correct ones. An empty input list, or a
            // mix of other states, falls through to the secondary colour.
            state.inputs.any { it.state == AnswerState.wrong || it.state == AnswerState.unfilled } -> R.color.paper_wrong
            state.inputs.isNotEmpty() && state.inputs.all { it.state == AnswerState.correct } -> R.color.paper_correct
            else -> R.color.text_secondary_color
        }
        val textView = TextView(context)
        textView.text = "你的答案: $answers    得分: ${DateFormats.formatScore(score)} / ${DateFormats.formatScore(state.questionScore)}"
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, props.fontSize - 2)
        textView.setTextColor(ContextCompat.getColor(context, color))
        textView.setPadding(context.dip(10), context.dip(6), context.dip(10), context.dip(6))
        addView(textView)
    }
}

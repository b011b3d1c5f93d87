/*
 * Shows one answered input for right-or-wrong grading and reports the chosen score through the
 * callback given to bind. bind looks up the question by the entry's questionId in the given
 * IdCollector and takes the weight of the input whose id matches the answer's questionInputId. It
 * then wires the two buttons, and markSelected recolors them so only the last pick stands out. The
 * view keeps no score itself: each tap hands a score to onScore.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.IdCollector
import com.ll100.leaf.model.TestPaperEntry
import org.apache.commons.math3.fraction.BigFraction

/**
 * Grading of one input judged right or wrong: right gives the input its full weight, wrong gives
 * zero. A comment can be added either way.
 */
class HomeworkCheckObjectiveView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_homework_check_objective, this)
    }

    val titleTextView: TextView
        get() = findViewById(R.id.check_objective_title)

    val answerTextView: TextView
        get() = findViewById(R.id.check_objective_answer)

    val correctButton: Button
        get() = findViewById(R.id.check_objective_correct)

    val wrongButton: Button
        get() = findViewById(R.id.check_objective_wrong)

    val commentEditText: EditText
        get() = findViewById(R.id.check_objective_comment)

    fun bind(index: Int, questionEntry: TestPaperEntry, item: AnswerInput, questionRepo: IdCollector,
             onScore: (BigFraction, AnswerInput) -> Unit) {
        visibility = View.VISIBLE
        val question = questionRepo.find(questionEntry.questionId)
        // Falls back to a weight of one when the question, its inputs or the matching input isn't
        // found, so a right pick then scores one point.
        val weight = question?.inputs?.find { it.id == item.questionInputId }?.weight ?: BigFraction.ONE

        titleTextView.text = "第 ${index + 1} 空"
        answerTextView.text = item.answerText?.takeIf { it.isNotBlank() } ?: "(未作答)"
        // Cleared and unmarked on every bind, so a reused view shows no pick or comment left from
        // an earlier answer.
        commentEditText.setText("")
        markSelected(null)

        correctButton.setOnClickListener {
            markSelected(correctButton)
            onScore(weight, item)
        }
        wrongButton.setOnClickListener {
            markSelected(wrongButton)
            onScore(BigFraction.ZERO, item)
        }
    }

    /**
     * With null, neither button matches, so both get the normal color.
     */
    private fun markSelected(selected: Button?) {
        val normal = ContextCompat.getColor(context, R.color.text_primary_color)
        val active = ContextCompat.getColor(context, R.color.teacher_theme)
        correctButton.setTextColor(if (selected == correctButton) active else normal)
        wrongButton.setTextColor(if (selected == wrongButton) active else normal)
    }
}

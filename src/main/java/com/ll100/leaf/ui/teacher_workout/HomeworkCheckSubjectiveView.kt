package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.text.Editable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.IdCollector
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.utils.DateFormats
import org.apache.commons.math3.fraction.BigFraction
import java.math.BigDecimal
import java.math.BigInteger

/**
 * Grading of one input of a question scored by points: the student's answer, a score field (at
 * most the input's weight) and a comment field.
 */
class HomeworkCheckSubjectiveView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_homework_check_subjective, this)
    }

    val titleTextView: TextView
        get() = findViewById(R.id.check_subjective_title)

    val answerTextView: TextView
        get() = findViewById(R.id.check_subjective_answer)

    val scoreEditText: EditText
        get() = findViewById(R.id.check_subjective_score)

    val errorTextView: TextView
        get() = findViewById(R.id.check_subjective_error)

    val commentEditText: EditText
        get() = findViewById(R.id.check_subjective_comment)

    /**
     * The score watcher of the current bind; a recycled view drops the previous one first.
     */
    private var scoreWatcher: CommentTextWatcher? = null

    /**
     * checkedInput is what was already entered for this input (score, comment), if anything.
     */
    fun bind(index: Int, questionEntry: TestPaperEntry, item: AnswerInput, checkedInput: AnswerInput?,
             questionRepo: IdCollector, onScore: (BigFraction, AnswerInput) -> Unit) {
        visibility = View.VISIBLE
        val question = questionRepo.find(questionEntry.questionId)
        val weight = question?.inputs?.find { it.id == item.questionInputId }?.weight ?: BigFraction.ONE

        titleTextView.text = "第 ${index + 1} 空 (满分 ${DateFormats.formatScore(weight)})"
        answerTextView.text = item.answerText?.takeIf { it.isNotBlank() } ?: "(未作答)"

        scoreWatcher?.let { scoreEditText.removeTextChangedListener(it) }
        scoreEditText.setText(checkedInput?.score?.let { DateFormats.formatScore(it) } ?: "")
        commentEditText.setText(checkedInput?.comment ?: "")
        errorTextView.visibility = View.GONE

        val watcher = object : CommentTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val value = s.toString().toBigDecimalOrNull() ?: return
                val score = toFraction(value)
                // A score above the input's weight is refused and not kept.
                if (score.compareTo(weight) > 0) {
                    errorTextView.text = "不能超过 ${DateFormats.formatScore(weight)} 分"
                    errorTextView.visibility = View.VISIBLE
                    return
                }
                errorTextView.visibility = View.GONE
                onScore(score, item)
            }
        }
        scoreEditText.addTextChangedListener(watcher)
        scoreWatcher = watcher
    }

    /**
     * Exact: 2.5 becomes 25/10 = 5/2.
     */
    private fun toFraction(value: BigDecimal): BigFraction {
        val scaled = if (value.scale() < 0) value.setScale(0) else value
        return BigFraction(scaled.unscaledValue(), BigInteger.TEN.pow(scaled.scale()))
    }
}

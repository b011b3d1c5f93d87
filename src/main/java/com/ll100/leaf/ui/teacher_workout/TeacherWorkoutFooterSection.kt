/*
 * Inflates a footer showing class homework progress and a review button. bindHomeworkStatus counts
 * finished, checked and confirmed papers and renders progress through buildProgressText. It picks
 * the button's enabled state and label from those counts plus the number of answer sheets that
 * still have pending questions.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.StudentHomework

class TeacherWorkoutFooterSection(context: Context?, set: AttributeSet?) : RelativeLayout(context, set) {

  init {
    val inflater = LayoutInflater.from(context)
    inflater.inflate(R.layout.section_teacher_workout, this)
  }

  val publishedInfoText: TextView
    get() = findViewById(R.id.speakable_records_size_text)

  val publishButton: TextView
    get() = findViewById(R.id.homework_redo_button)

  /**
   * "已完成 10 / 20 人，待批改 5 人"
   */
  private fun buildProgressText(finished: Int, available: Int, confirmed: Int): SpannableStringBuilder {
    val builder = SpannableStringBuilder()
    builder.append("已完成 ")

    val finishedText = SpannableString("$finished / $available ")
    finishedText.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.teacher_theme)), 0, finishedText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    builder.append(finishedText)
    builder.append("人，待批改 ")

    // Pending is finished minus confirmed; for example, 10 finished with 5 confirmed gives 5
    // pending.
    val pendingCount = finished - confirmed
    val pendingText = SpannableString("$pendingCount ")
    pendingText.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.teacher_theme)), 0, pendingText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    builder.append(pendingText)
    builder.append("人")

    return builder
  }

  fun bindHomeworkStatus(papers: List<HomeworkPaper>?, answerSheets: List<StudentHomework>) {
    // A null list makes every count 0, which lands in the first branch below (disabled, "批阅").
    val finishedPapers = papers?.filter { it.isFinished }
    val checkedPapers = papers?.filter { it.isChecked }
    val publishedPapers = papers?.filter { it.isConfirmed }

    val finishedCount = finishedPapers?.size ?: 0
    val checkedCount = checkedPapers?.size ?: 0
    val publishedCount = publishedPapers?.size ?: 0

    val publishedInfoText = buildProgressText(finishedCount, papers?.size ?: 0, publishedCount)
    this.publishedInfoText.text = publishedInfoText

    // Counts answer sheets with at least one pending question; only the enabled branch uses this
    // to choose the label.
    val needsReviewStudents = answerSheets.filter { it -> it.pendingQuestionsCount > 0 }.size
    if (finishedCount == 0) {
      this.publishButton.isEnabled = false
      this.publishButton.text = "批阅"
    } else if (publishedCount == checkedCount && checkedCount == finishedCount) {
      this.publishButton.isEnabled = false
      this.publishButton.text = "已批阅"
    } else {
      this.publishButton.isEnabled = true
      // For example, with 3 finished and 1 confirmed the button is enabled; it reads "批改" if any
      // sheet has pending questions, otherwise "批阅".
      if (needsReviewStudents > 0) {
        this.publishButton.text = "批改"
      } else {
        this.publishButton.text = "批阅"
      }
    }
  }

}

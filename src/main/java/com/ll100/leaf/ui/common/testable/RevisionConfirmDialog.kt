/*
 * Non-cancelable dialog that reports revision results and offers okay, complete and cancel
 * buttons. onCreate sets the layout and wires each button to dismiss the dialog and then run its
 * stored action. The show methods use views that are looked up from that layout, so they work only
 * after onCreate. showCancelOption should come before showConfirmation, because showConfirmation
 * picks the visible buttons by whether cancelAction is already set.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.model.QuestionAttempt
import com.ll100.leaf.model.RevisionState
import com.ll100.leaf.model.ScoreRule
import java.math.BigDecimal
import kotterknife.bindView

class RevisionConfirmDialog(activity: BaseActivity3) : AlertDialog(activity) {
  var okayAction: (() -> Unit)? = null
    private set
  var cancelAction: (() -> Unit)? = null
    private set
  val titileTextView: TextView by bindView(R.id.revision_dialog_title)
  val okayButton: Button by bindView(R.id.revision_dialog_next_button)
  val completeButton: Button by bindView(R.id.revision_dialog_complete_button)
  val cancelButton: Button by bindView(R.id.revision_dialog_finish_button)
  val primaryMessage: TextView by bindView(R.id.revision_dialog_primary_message)

  fun showCancelOption(label: String, action: () -> Unit) {
    cancelButton.text = label
    cancelAction = action
    cancelButton.visibility = View.VISIBLE
    okayButton.visibility = View.GONE
    completeButton.visibility = View.GONE
  }

  /**
   * Okay and complete get the same label and the same action, so either button runs okayAction.
   */
  fun showConfirmation(label: String, state: ConfirmState, action: () -> Unit) {
    okayButton.text = label
    completeButton.text = label
    okayAction = action
    // With no cancel action, only the okay button shows; with one, the cancel and complete buttons
    // show instead.
    if (cancelAction === null) {
      cancelButton.visibility = View.GONE
      okayButton.visibility = View.VISIBLE
      completeButton.visibility = View.GONE
    } else {
      cancelButton.visibility = View.VISIBLE
      okayButton.visibility = View.GONE
      completeButton.visibility = View.VISIBLE
    }
    // Titles: complete gives "revision complete", succeed gives "revision correct", and every
    // other state gives "revision failed".
    titileTextView.text = if (state === ConfirmState.complete) {
      "订正完成"
    } else if (state === ConfirmState.succeed) {
      "订正正确"
    } else {
      "订正失败"
    }
  }

  /**
   * messageBuilder is never cleared, so each showRevisionItems call appends to the text of earlier
   * calls.
   */
  private val messageBuilder: StringBuilder = StringBuilder()

  fun showRevisionItems(revisionItems: List<QuestionAttempt>, paperContext: PaperContext) {
    // A question missing from the repo becomes null here and then throws at the !! in the matching
    // loop.
    val questions = revisionItems.map { paperContext.questionPage.questionRepo.find(it.questionId) }

    // Each question must have a matching revision item, otherwise the lookup fails
    outer@ for (question in questions) {
      for (revision in revisionItems) {
        if (revision.questionId == question!!.id) {
          // The question number comes from the last answer recorded for that question. A missing
          // answer throws, and a null number prints as an empty string.
          val questionNo = paperContext.requireAnswerPage.answerRepo.findLast(question.id)!!.questionNo ?: ""
          if (question.scoreRule === ScoreRule.score) {
            messageBuilder.append("第${questionNo}题: ")
            // The pass rate is collectRate times 100. For example, a collectRate of 0.6 at scale 1
            // prints as 60.0%.
            messageBuilder.append("正确率: ${revision.accuracy}%, 合格正确率: ${question.collectRate!! * BigDecimal(100)}% \n")
          } else {
            messageBuilder.append("第${questionNo}题: ")
            // Non-score questions print "correct" when the revision state is revised and "wrong"
            // for any other state.
            messageBuilder.append((if (revision.state === RevisionState.revised) "正确" else "错误") + " \n")
          }
          continue@outer
        }
      }

      // Reached only when no revision item has this question's id. It uses the same message as
      // Kotlin's first { } with no match.
      throw kotlin.NoSuchElementException("Collection contains no element matching the predicate.")
    }

    primaryMessage.text = messageBuilder
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.dialog_revision_confirm)
    // Back presses and outside taps don't close the dialog; here, only the button handlers call
    // dismiss.
    setCancelable(false)

    // Each handler dismisses the dialog before invoking its action, so the action runs with this
    // dialog already closed.
    okayButton.setOnClickListener {
      dismiss()
      okayAction?.invoke()
    }

    completeButton.setOnClickListener {
      dismiss()
      okayAction?.invoke()
    }

    cancelButton.setOnClickListener {
      dismiss()
      cancelAction?.invoke()
    }
  }
}

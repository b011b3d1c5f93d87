/*
 * Shows the teacher comments stored on a question's answer inputs and lets the teacher add or
 * change one. bind stores the question state, homework ids and hosting activity, then
 * renderComments builds the message text. When the question was answered, a colored clickable
 * label is appended whose CommentLinkSpan opens an edit dialog. Confirming the dialog sends a
 * TeacherAnswerInputRequest, swaps the returned input into userInputs and renders again, so bind
 * must run before any label can be tapped.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.TeacherAnswerInputRequest
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.ui.common.testable.QuestionState
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

class CommentLabelView(context: Context?) : LinearLayout(context) {
  var answerSheet: StudentHomework? = null
  var homeworkId: Long? = 0
  lateinit var source: QuestionState
  var userInputs: MutableList<AnswerInput> = mutableListOf()
  val titleTextView: TextView by bindView(R.id.question_footer_title)
  val messageTextView: TextView by bindView(R.id.question_footer_message)
  lateinit var userBaseActivity: BaseActivity3
  lateinit var answerInput: AnswerInput

  init {
    LayoutInflater.from(context).inflate(R.layout.question_comment_label_view, this)

    orientation = VERTICAL
  }

  fun bind(
    source: QuestionState,
    answerSheet: StudentHomework?,
    homeworkId: Long?,
    userBaseActivity: BaseActivity3
  ) {
    this.answerSheet = answerSheet
    this.homeworkId = homeworkId
    this.source = source
    this.userBaseActivity = userBaseActivity
    // The success handler in showEditDialog edits this list in place, so it works on whatever list
    // source.inputs returned.
    this.userInputs = source.inputs

    titleTextView.text = "评语"

    renderComments()
  }

  private fun renderComments() {
    // Reset first because a previous render may have hidden the view.
    visibility = View.VISIBLE

    // Null and blank comments are dropped: comments "Good", "  " and null yield just "Good". Any
    // that remain are joined with a comma and a space.
    val comments = userInputs.mapNotNull { userInput ->
      userInput.comment?.takeIf {
        it.isNotBlank()
      }
    }

    if (comments.isNotEmpty()) {
      val spannable = SpannableStringBuilder()
      spannable.append(comments.joinToString(", "))

      // Only answered questions get the edit label after the existing text.
      if (source.answered) {
        val spannableString = SpannableString("  修改")
        appendEditLink(spannableString, spannable)
      }
      messageTextView.text = spannable
    } else {
      // With no comments, an answered question shows only the add label and an unanswered one
      // hides the whole view.
      if (source.answered) {
        val spannable = SpannableStringBuilder()
        val spannableString = SpannableString("添加评语")
        appendEditLink(spannableString, spannable)
      } else {
        visibility = View.GONE
      }
    }
  }

  /**
   * Colors the label with the teacher theme, makes it tappable and then shows the builder's
   * combined text; LinkMovementMethod is needed for the click span to receive taps.
   */
  private fun appendEditLink(spannableString: SpannableString, spannable: SpannableStringBuilder) {
    messageTextView.movementMethod = LinkMovementMethod.getInstance()
    val color = ContextCompat.getColor(context, R.color.teacher_theme)
    spannableString.setSpan(ForegroundColorSpan(color), 0, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    spannableString.setSpan(
      CommentLinkSpan(context) { showEditDialog() },
      0,
      spannableString.length,
      Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    spannable.append(spannableString)
    messageTextView.text = spannable
  }

  private fun showEditDialog() {
    // The dialog always edits the first input in the list.
    answerInput = userInputs.first()
    val view = LayoutInflater.from(userBaseActivity).inflate(R.layout.dialog_update_comment, null)
    val dialog = CommentEditDialog(userBaseActivity, view).also { commentEditDialog ->
      commentEditDialog.bind(answerInput) {
        answerInput = it
      }
    }
    dialog.setView(view)
    // Back presses and outside taps don't close it; only the two buttons do.
    dialog.setCancelable(false)
    dialog.setPositiveButton("确定") { dialog, _ ->
      dialog.dismiss()
      userBaseActivity.showProgress("修改中, 请稍后.....")
      val updateCommentRequest = TeacherAnswerInputRequest()
      updateCommentRequest.configureRequest()
      updateCommentRequest.setAnswerInput(answerInput.id)
      updateCommentRequest.setAnswerSheet(answerSheet!!.id)
      updateCommentRequest.setHomework(homeworkId!!)
      updateCommentRequest.setComment(answerInput.comment)
      userBaseActivity.executeRequest(updateCommentRequest)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe({ result ->
          answerInput = result
          // Replace the stale input with the updated one
          userInputs.removeIf {
            it.id == result.id
          }
          userInputs.add(result)
          renderComments()
          userBaseActivity.dismissCurrentDialog()
        }, { error ->
          userBaseActivity.dismissCurrentDialog()
          userBaseActivity.alertError(error)
        })
    }
    dialog.setNegativeButton("取消") {dialog, _ ->
      dialog.dismiss()
    }
    dialog.setTitle("请填写评语")
    dialog.create().show()
  }

}

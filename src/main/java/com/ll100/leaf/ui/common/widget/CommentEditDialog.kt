package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.doAfterTextChanged
import com.ll100.bang_speak.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.utils.JsonCodec

/**
 * The builder of the comment dialog; view is the inflated dialog_update_comment.
 */
class CommentEditDialog(context: Context, private val view: View) : AlertDialog.Builder(context) {
  private val commentEditText: EditText = view.findViewById(R.id.comment_edit_text)

  /**
   * Shows the input's comment for editing. Each edit gives onChange a copy of the input carrying
   * the new comment; the input itself is left as it is.
   */
  fun bind(answerInput: AnswerInput, onChange: (AnswerInput) -> Unit) {
    commentEditText.setText(answerInput.comment)
    commentEditText.doAfterTextChanged { text ->
      val edited = JsonCodec.fromJson(JsonCodec.toJson(answerInput), AnswerInput::class.java)
      edited.comment = text?.toString()
      onChange(edited)
    }
  }
}

/*
 * Shows a list of error messages as dash-prefixed lines in one text view and hides the view when
 * there is nothing to show.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_speak.R
import kotterknife.bindView

class ErrorMessageView(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
  val errorMessageTextView: TextView by bindView(R.id.publish_error_message)

  init {
    LayoutInflater.from(context).inflate(R.layout.layout_error_message, this)
  }

  fun showMessages(messages: List<String>) {
    // An empty list joins to an empty string and hides the view, but a list of blank entries still
    // shows; one empty message yields "- ".
    val errorMessage = messages.joinToString("\n") { "- $it" }
    if (errorMessage.isNotBlank()) {
      errorMessageTextView.visibility = View.VISIBLE
      errorMessageTextView.text = errorMessage
    } else {
      errorMessageTextView.visibility = View.GONE
    }
  }
}

/*
 * A footer with a title and a message, inflated from a layout in init, where the message text view
 * is given a Noto Sans SC font from the typeface cache. showAnswer uses a fixed title, while
 * showText lets the caller set both strings.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.utils.TypefaceCache
import kotterknife.bindView

class QuestionFooterView(context: Context) : LinearLayout(context) {
  val titleTextView: TextView by bindView(R.id.question_footer_title)
  val messageTextView: TextView by bindView(R.id.question_footer_message)

  init {
    LayoutInflater.from(context).inflate(R.layout.question_footer_label_view, this)
    messageTextView.typeface = TypefaceCache.loadTypeface("fonts/Noto-Sans-SC-Regular.otf", context)
  }

  fun showAnswer(message: String) {
    // The fixed title reads "correct answer".
    titleTextView.text = "正确答案"
    messageTextView.text = message
  }

  fun showText(title: String, text: String) {
    titleTextView.text = title
    messageTextView.text = text
  }
}

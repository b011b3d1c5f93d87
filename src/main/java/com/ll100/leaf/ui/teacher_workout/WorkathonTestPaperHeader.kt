/*
 * Inflates a header that shows a workathon's publish and deadline times, formatted with the minute
 * pattern. It also decides whether a publish button, a publish label or neither appears.
 * bindWorkathon takes its times from the workathon and its visibility flags from the courseware.
 * The publish callback is passed in by the caller.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.percentlayout.widget.PercentRelativeLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.utils.DateFormats

class WorkathonTestPaperHeader(context: Context, set: AttributeSet) : PercentRelativeLayout(context, set) {

  init {
    val inflater = LayoutInflater.from(context)
    inflater.inflate(R.layout.workathon_test_paper_header, this)
  }

  val publishTimeTextView: TextView
    get() = findViewById(R.id.workathon_homework_published_time)

  val deadlineAtTextView: TextView
    get() = findViewById(R.id.workathon_homework_deadline_time)

  val publishButton: TextView
    get() = findViewById(R.id.publish_button)

  val publishLabel: TextView
    get() = findViewById(R.id.publish_label)

  fun bindWorkathon(workathon: Workathon, homework: Courseware, publishHomework: () -> Unit) {
    publishTimeTextView.text = "布置时间: ${DateFormats.formatDate(workathon.publishedAt, DateFormats.minutePattern)}"
    deadlineAtTextView.text = "截止时间: ${DateFormats.formatDate(workathon.deadlineAt, DateFormats.minutePattern)}"

    // Non-class homework hides both the label and the button.
    val isClazzHomework = homework.isClazzHomework
    if (isClazzHomework) {
      val needsPublishResultToStudent = homework.isAllowStudentsPublishedScore
      // When students may see published scores, the label replaces the button; otherwise the
      // button is shown.
      if (needsPublishResultToStudent) {
        publishLabel.visibility = View.VISIBLE
        publishButton.visibility = View.GONE
      } else {
        publishLabel.visibility = View.GONE
        publishButton.visibility = View.VISIBLE
      }
    } else {
      publishLabel.visibility = View.GONE
      publishButton.visibility = View.GONE
    }

    // The listener is attached in every case, including when the button is hidden, and each click
    // calls publishHomework.
    publishButton.setOnClickListener { publishHomework() }
  }
}

package com.ll100.leaf.ui.teacher_taught

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Courseware

/**
 * The footer of the lesson-preparation screens: the teacher's own try ("开始练习", for speaking
 * coursewares), how often the courseware was already assigned to the class, and "布置作业".
 */
class TeacherTaughtFooterSection(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

  init {
    LayoutInflater.from(context).inflate(R.layout.section_teacher_taught, this)
    setBackgroundColor(0xFFFFFFFF.toInt())
    val padding = (12 * resources.displayMetrics.density).toInt()
    setPadding(padding + padding / 3, padding, padding + padding / 3, padding)
  }

  val redoInfoLayout: LinearLayout
    get() = findViewById(R.id.taught_footer_testing_layout)

  val startTestingTextView: TextView
    get() = findViewById(R.id.taught_footer_testing_text)

  val homeworksTextView: TextView
    get() = findViewById(R.id.taught_footer_homeworks_text)

  val publishButton: TextView
    get() = findViewById(R.id.taught_footer_publish_button)

  /**
   * homeworks are the class's homeworks made from this courseware, e.g. two give "已布置 2 次".
   */
  fun bindHomeworks(homeworks: List<Courseware>) {
    homeworksTextView.text = if (homeworks.isEmpty()) "尚未布置" else "已布置 ${homeworks.size} 次"
  }
}

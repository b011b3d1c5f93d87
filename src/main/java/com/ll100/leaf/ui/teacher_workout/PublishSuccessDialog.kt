/*
 * Non-cancelable dialog that sums up a just-published assignment: how many classes and students
 * were targeted, the chosen coursewares as a numbered list, and the total estimated time. Callers
 * use showPublishSummary, which calls show() first. That way onCreate has set the content view
 * before the view getters, which look their views up on each access, are read.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_speak.R
import com.ll100.leaf.model.CoursewareSelection

class PublishSuccessDialog(context: Context) : AlertDialog(context) {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.publish_success_confirm)
    setCancelable(false)
  }

  val confirmButton3: Button
    get() = findViewById<View>(R.id.publish_success_confirm_button) as Button

  val estimateTimeTextView3: TextView
    get() = findViewById<View>(R.id.teacher_workathon_preview_estimate_time_text) as TextView

  val listView2: RecyclerView
    get() = findViewById<View>(R.id.publish_success_workathon) as RecyclerView

  val studentNumberTextView: TextView
    get() = findViewById<View>(R.id.teacher_workathon_preview_student_item_number) as TextView

  private fun updateSummaryText(publishTargets: ArrayList<SelectedTeachership>) {
    // Targets without picked students count every student of their class.
    val individualTargets = publishTargets.filter { c -> c.studentships.isNotEmpty() }
    val otherTargets = publishTargets.filter { c -> c.studentships.isEmpty() }.map { c -> c.teachershipInfo }
    // E.g. one target with no picked students in a 40-student class, plus one target with 3 picked
    // students, gives 40 + 3 = 43.
    val studentCount = otherTargets.map { c -> c.clazz }.sumBy { c -> c.studentshipsCount } + individualTargets.flatMap { c -> c.studentships }.size


    studentNumberTextView.text = "已选择 ${publishTargets.size} 个班级 共 $studentCount 个学生"
  }


  fun showPublishSummary(
    publishTargets: ArrayList<SelectedTeachership>,
    choseCoursewares: ArrayList<CoursewareSelection>,
    closeAction: () -> Unit) {
    show()

    updateSummaryText(publishTargets)
    // The dialog is dismissed before closeAction runs.
    confirmButton3.setOnClickListener {
      dismiss()
      closeAction()
    }

    val courseWareChooseAdapter = CoursewareChooseAdapter(choseCoursewares, true)
    listView2.adapter = courseWareChooseAdapter
    listView2.setNestedScrollingEnabled(false)
    listView2.layoutManager = LinearLayoutManager(getContext())


    // A selection's partition time is used when present, otherwise the courseware's time. The sum
    // is in seconds, so a total of 150 displays as 2 分 30 秒.
    var estimateTime = choseCoursewares.map { c -> c.partition?.estimateTime ?: c.courseware.estimateTime }.sum()
    val estimateMinute = estimateTime / 60
    val estimateSecond = estimateTime % 60
    estimateTimeTextView3.text = "预估时间 " + estimateMinute + " 分 " + estimateSecond + " 秒"
  }
}

/*
 * Renders a class's enrollments as checkable rows and tracks which ones are picked in a list
 * shared with the caller. toggleStudent adds or removes an enrollment and redraws every row.
 * getSelectedStudents hands back that same list, so changes made here are visible to whoever
 * passed it in.
 */
package com.ll100.leaf.ui.teacher_workout

import android.widget.ImageView
import android.widget.TextView
import android.view.View
import com.ll100.bang_speak.R
import com.ll100.leaf.model.ClassEnrollment
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class StudentPickAdapter(studentships: List<ClassEnrollment>, private val selectedStudents: ArrayList<ClassEnrollment>)
  : BaseQuickAdapter<ClassEnrollment, BaseViewHolder>(R.layout.teacher_select_student_item, studentships) {

  override fun convert(holder: BaseViewHolder, studentship: ClassEnrollment) {
    val retview = holder.itemView
    val nameTextView = retview.findViewById<TextView>(R.id.generic_user_list_item_title)
    val studentNumberTextView = retview.findViewById<TextView>(R.id.generic_user_list_item_subject)
    val number = studentship.number

    nameTextView.text = studentship.student.name
    // The student number line is hidden when the enrollment has none; otherwise it reads like
    // "学号：12".
    if (studentship.number != null) {
      studentNumberTextView.visibility = View.VISIBLE
      studentNumberTextView.text = "学号：$number"
    } else {
      studentNumberTextView.visibility = View.GONE
    }

    val checkedImageView = retview.findViewById<ImageView>(R.id.teacher_checked_student_item_icon)
    val checkingImageView = retview.findViewById<ImageView>(R.id.teacher_unchecked_student_item_icon)

    // Picked state is matched by ClassEnrollment equality. The two icons swap between VISIBLE and
    // INVISIBLE, so each keeps its space in the row.
    if (selectedStudents.contains(studentship)) {
      checkedImageView.visibility = View.VISIBLE
      checkingImageView.visibility = View.INVISIBLE
    } else {
      checkedImageView.visibility = View.INVISIBLE
      checkingImageView.visibility = View.VISIBLE
    }

  }

  fun getSelectedStudents(): ArrayList<ClassEnrollment> {
    return selectedStudents
  }

  fun toggleStudent(item: ClassEnrollment) {
    if (selectedStudents.contains(item)) {
      selectedStudents.remove(item)
    } else {
      selectedStudents.add(item)
    }
    notifyDataSetChanged()
  }
}

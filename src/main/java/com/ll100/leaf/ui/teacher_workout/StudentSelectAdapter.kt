/*
 * Renders enrollments as checkable rows but tracks the selection as Student objects, in a mutable
 * list owned by the caller. toggleStudent, clearSelection and replaceSelectedStudents each change
 * that list in place and then rebind rows, so the caller's list and the checkmarks stay in step.
 * getSelectedStudents returns the same list rather than a copy.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.model.ClassEnrollment
import com.ll100.leaf.model.Student
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class StudentSelectAdapter(studentships: List<ClassEnrollment>, private val selectedStudents: MutableList<Student>)
  : BaseQuickAdapter<ClassEnrollment, BaseViewHolder>(R.layout.teacher_select_student_item, studentships) {

  override fun convert(holder: BaseViewHolder, studentship: ClassEnrollment) {
    val student = studentship.student
    val retview = holder.itemView
    val nameTextView = retview.findViewById<TextView>(R.id.generic_user_list_item_title)
    val studentNumberTextView = retview.findViewById<TextView>(R.id.generic_user_list_item_subject)
    val number = studentship.number

    nameTextView.text = student.name
    if (studentship.number != null) {
      studentNumberTextView.visibility = View.VISIBLE
      studentNumberTextView.text = "学号：$number"
    } else {
      studentNumberTextView.visibility = View.GONE
    }

    val checkedImageView = retview.findViewById<ImageView>(R.id.teacher_checked_student_item_icon)
    val checkingImageView = retview.findViewById<ImageView>(R.id.teacher_unchecked_student_item_icon)

    // Checked state depends on Student equality with the entries in selectedStudents.
    if (selectedStudents.contains(student)) {
      checkedImageView.visibility = View.VISIBLE
      checkingImageView.visibility = View.INVISIBLE
    } else {
      checkedImageView.visibility = View.INVISIBLE
      checkingImageView.visibility = View.VISIBLE
    }
  }

  fun clearSelection() {
    selectedStudents.clear()
    notifyDataSetChanged()
  }

  fun getSelectedStudents(): List<Student> {
    return selectedStudents
  }

  /**
   * Toggling by Student means the same student listed under two enrollments flips both rows
   * together.
   */
  fun toggleStudent(item: Student) {
    if (selectedStudents.contains(item)) {
      selectedStudents.remove(item)
    } else {
      selectedStudents.add(item)
    }
    // Rebinding positions 0 to data.size - 1 refreshes every row's icons after the change.
    notifyItemRangeChanged(0, data.size)
  }

  /**
   * Clears before adding, so afterwards the selection holds exactly the given students; e.g.
   * replacing [A, B] with [C] leaves [C].
   */
  fun replaceSelectedStudents(students: List<Student>) {
    selectedStudents.clear()
    selectedStudents.addAll(students)
    notifyDataSetChanged()
  }
}

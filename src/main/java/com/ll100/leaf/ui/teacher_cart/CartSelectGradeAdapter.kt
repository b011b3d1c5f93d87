/*
 * Renders each teachership as a selectable subject row for the cart's subject picker. Each row
 * shows the subject name plus how many questions are already selected for that subject. A check
 * mark appears only on the current teachership, and the divider is hidden on the last row.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.TeachershipInfo

class CartSelectGradeAdapter(
  teachershipInfos: List<TeachershipInfo>,
  private val currentTeachership: Teachership,
  private val selectedQuestionIds: HashMap<Long, ArrayList<Long>>?
)
  : BaseQuickAdapter<TeachershipInfo, BaseViewHolder>(R.layout.cart_select_grade_item, teachershipInfos) {

  override fun convert(holder: BaseViewHolder, teachershipInfo: TeachershipInfo) {
    val view = holder.itemView

    val teachership = teachershipInfo.teachership

    val subjectTextView = view.findViewById<TextView>(R.id.select_city_item_tv)

    // Looks up the selection by subject id; a null map or a missing subject gives an empty list,
    // so no count is shown.
    val ids = if (selectedQuestionIds != null) selectedQuestionIds[teachership.subjectId] ?: arrayListOf<Long>() else arrayListOf()

    // For example, a map of {5: [11, 12, 13]} with subjectId 5 appends the count 3 to the subject
    // name.
    if (ids.size > 0) {
      subjectTextView.text = teachership.subjectName + " (已选择 ${ids.size} 题)"
    } else {
      subjectTextView.text = teachership.subjectName
    }

    val dividerView = view.findViewById<View>(R.id.divider_view)
    // Compares by equality with the last item in the list, so any row whose teachership equals the
    // last one also drops its divider.
    val teacherships = data.map { it.teachership }
    if (teachership == teacherships.last()) {
      dividerView.visibility = View.GONE
    } else {
      dividerView.visibility = View.VISIBLE
    }

    val checkIcon = view.findViewById<TextView>(R.id.check_icon)

    if (currentTeachership == teachership) {
      checkIcon.visibility = View.VISIBLE
    } else {
      checkIcon.visibility = View.GONE
    }
  }
}

package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Grade

/**
 * Rows of the grade picker. The grade the picker was opened with gets the check mark; with none
 * (all grades), the first row, "全部年级", has it.
 */
class GradeAdapter(grades: List<Grade>, private val selectedGrade: Grade?) :
  BaseQuickAdapter<Grade, BaseViewHolder>(R.layout.cart_select_grade_item, grades) {

  override fun convert(holder: BaseViewHolder, grade: Grade) {
    val view = holder.itemView
    view.findViewById<TextView>(R.id.select_city_item_tv).text = grade.name

    val checked = if (selectedGrade == null) grade == data.first() else grade.code == selectedGrade.code
    view.findViewById<TextView>(R.id.check_icon).visibility = if (checked) View.VISIBLE else View.GONE

    view.findViewById<View>(R.id.divider_view).visibility = if (grade == data.last()) View.GONE else View.VISIBLE
  }
}

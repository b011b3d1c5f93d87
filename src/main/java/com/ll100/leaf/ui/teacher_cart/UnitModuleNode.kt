/*
 * A selectable tree row for one CoursewareTagSource unit. It shows the unit's name and a checked
 * or unchecked mark that follows isSelected.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.model.CoursewareTagSource

/**
 * A unit row under a UnitModuleItem, picked by its check mark.
 */
class UnitModuleNode(val unit: CoursewareTagSource, isSelected: Boolean) : SelectableItem {
  override var isSelected = isSelected

  override fun getItemType(): Int {
    return UNIT
  }

  override fun render(title: TextView, check: ImageView) {
    title.text = unit.name
    check.setImageResource(if (isSelected) R.drawable.select_check else R.drawable.select_uncheck)
  }

  companion object {
    val UNIT = 102
  }
}

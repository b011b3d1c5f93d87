/*
 * A selectable tree row for one Courseware2. Its type code is exposed through itemType() so other
 * code can match this row kind, and render shows the name with a mark that follows isSelected.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Courseware2

/**
 * A courseware row under a SubTextbookItem; at most one is picked at a time.
 */
class CoursewareItem(val courseware: Courseware2, isSelected: Boolean) : SelectableItem {
  override var isSelected = isSelected

  override fun getItemType(): Int {
    return itemType()
  }

  override fun render(title: TextView, check: ImageView) {
    title.text = courseware.name
    check.visibility = View.VISIBLE
    check.setImageResource(if (isSelected) R.drawable.select_check else R.drawable.select_uncheck)
  }

  companion object {
    private val COURSEWARE = 104

    fun itemType(): Int = COURSEWARE
  }
}

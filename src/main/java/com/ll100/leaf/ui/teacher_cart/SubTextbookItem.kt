/*
 * Level-one row in the expandable textbook list, nested under a textbook group, with
 * CoursewareItem children. Its view type is 106.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.model.Textbook

class SubTextbookItem(val textbook: Textbook, isSelected: Boolean) : AbstractExpandableItem<CoursewareItem>(), SelectableItem, Mappable {
  override var isSelected = isSelected

  override fun getItemType(): Int {
    return SUB_TEXTBOOK
  }

  /**
   * Shows only the textbook name and always hides the check view, whatever isSelected holds.
   */
  override fun render(title: TextView, check: ImageView) {
    title.text = textbook.name
    check.visibility = View.GONE
  }

  override fun getLevel(): Int {
    return 1
  }

  companion object {
    val SUB_TEXTBOOK = 106
  }
}

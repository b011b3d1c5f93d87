/*
 * Top-level row for a unit module in an expandable list, with UnitModuleNode children. Its view
 * type is 101.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.model.UnitModule

class UnitModuleItem(val unitModule: UnitModule, isSelected: Boolean) : AbstractExpandableItem<UnitModuleNode>(), SelectableItem, Mappable {
  override var isSelected = isSelected

  override fun getItemType(): Int {
    return UNIT_MODULE
  }

  override fun getLevel(): Int {
    return 0
  }

  /**
   * Sets only the module name and leaves the check view as it is.
   */
  override fun render(title: TextView, check: ImageView) {
    title.text = unitModule.name
  }

  companion object {
    val UNIT_MODULE = 101
  }
}

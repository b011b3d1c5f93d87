package com.ll100.leaf.ui.teacher_cart

/**
 * The supplementary-book picker's tree (groups, textbooks, coursewares): one courseware at most is
 * checked, so checking one clears the others.
 */
class CoursewareSelectAdapter(items: List<SelectableItem>) : SelectableTreeAdapter(items) {
  override fun onItemChecked(item: SelectableItem) {
    if (item !is CoursewareItem) {
      return
    }
    val picked = !item.isSelected
    data.forEach { it.isSelected = false }
    item.isSelected = picked
  }
}

package com.ll100.leaf.ui.teacher_cart

/**
 * The knowledge picker's tree: any number of knowledge points may be checked.
 */
class KnowledgeTreeAdapter(entities: List<SelectableItem>) : SelectableTreeAdapter(entities) {
  override fun onItemChecked(item: SelectableItem) {
    item.isSelected = !item.isSelected
  }
}

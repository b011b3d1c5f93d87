/*
 * Top-level row in the expandable textbook list, titled by a group name and holding
 * SubTextbookItem children. Its view type is 105.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.model.Textbook

class TextbookGroupItem(val textbookGroup: Pair<String, List<Textbook>>, isSelected: Boolean) : AbstractExpandableItem<SubTextbookItem>(), SelectableItem, Mappable {

  override var isSelected = isSelected

  override fun getItemType(): Int {
    return TEXTBOOK_GROUP
  }

  override fun getLevel(): Int {
    return 0
  }

  /**
   * Shows only the group name, which is the pair's first part, and always hides the check view.
   */
  override fun render(title: TextView, check: ImageView) {
    title.text = textbookGroup.first
    check.visibility = View.GONE
  }

  companion object {
    val TEXTBOOK_GROUP = 105
  }
}

package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.bang_speak.R
import com.ll100.leaf.model.KnowledgePoint

/**
 * One knowledge point of the picker's tree; its children are the point's sub-points, one level
 * deeper (roots are level 1).
 */
class KnowledgeEntity(val knowledge: KnowledgePoint, isSelected: Boolean, private val level: Int) :
  AbstractExpandableItem<KnowledgeEntity>(), SelectableItem {
  override var isSelected = isSelected

  override fun getItemType(): Int {
    return KNOWLEDGE
  }

  override fun getLevel(): Int {
    return level
  }

  override fun render(title: TextView, check: ImageView) {
    title.text = knowledge.name
    check.setImageResource(if (isSelected) R.drawable.select_check else R.drawable.select_uncheck)
  }

  companion object {
    val KNOWLEDGE = 107
  }
}

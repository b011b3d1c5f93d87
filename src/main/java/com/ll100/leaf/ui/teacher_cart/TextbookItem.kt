/*
 * Wraps a Textbook as a level 0 expandable list entry of item type 103 whose children are
 * CoursewareItems, keeps a mutable selection flag, and renders only the textbook name into the
 * title, leaving the check image untouched.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.AbstractExpandableItem
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.model.Textbook

class TextbookItem(val textbook: Textbook, isSelected: kotlin.Boolean) : AbstractExpandableItem<CoursewareItem>(), SelectableItem, Mappable {
    override fun getItemType(): kotlin.Int = Companion.TEXTBOOK

    companion object {
        val TEXTBOOK: kotlin.Int = 103
    }

    override var isSelected = isSelected


    override fun getLevel(): kotlin.Int {
        return 0
    }

    override fun render(title: TextView, check: ImageView) {
        title.text = textbook.name
    }
}

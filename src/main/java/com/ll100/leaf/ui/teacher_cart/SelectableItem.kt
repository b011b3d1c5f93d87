/*
 * Rows in the cart's expandable lists that keep a selection flag and fill their own title and
 * check views.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.entity.MultiItemEntity

interface SelectableItem: MultiItemEntity {
  var isSelected: Boolean

  fun render(title: TextView, check: ImageView)

}

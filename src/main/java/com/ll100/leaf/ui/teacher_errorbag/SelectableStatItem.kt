/*
 * Contract for a multi-type list item that tracks selection and fills its own views.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.widget.ImageView
import android.widget.TextView

interface SelectableStatItem: com.chad.library.adapter.base.entity.MultiItemEntity {
    var isSelected: Boolean
    fun render(contentLayout: TextView, categoryLayout: ImageView)
}

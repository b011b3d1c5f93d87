package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/**
 * A grid that is as tall as all its rows, for use inside a scrolling parent.
 */
class ExpandableGridView(context: Context, attrs: AttributeSet?) : GridView(context, attrs) {

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val expandSpec = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
    super.onMeasure(widthMeasureSpec, expandSpec)
  }
}

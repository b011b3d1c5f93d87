package com.ll100.leaf.ui.common.testable

open class HighlightedTextSegment(
  val baseFontSize: Float,
  var fontSize: Float,
  var contentWidth: Int,
  val questionId: Long,
  var textColor: Int
) {
  var classNames: MutableList<String> = mutableListOf()
  var scale: Float = 1.0f

  open fun copy(): HighlightedTextSegment {
    // The copy gets its own class list.
    val result = HighlightedTextSegment(baseFontSize, fontSize, contentWidth, questionId, textColor)
    result.scale = this.scale
    result.classNames.addAll(this.classNames)

    return result
  }
}

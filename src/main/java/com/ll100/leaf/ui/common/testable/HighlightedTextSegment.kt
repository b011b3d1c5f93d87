package com.ll100.leaf.ui.common.testable

open class HighlightedTextSegment(
  val left: Float,
  var top: Float,
  var pageIndex: Int,
  val timestamp: Long,
  var length: Int,
  private val highLightPositions: MutableMap<String, String> = HashMap()
) {
  var words: MutableList<String> = mutableListOf()
  var scale: Float = 1.0f

  open fun copy(): HighlightedTextSegment {
    // The copy gets its own words list but shares the same highLightPositions map, so map changes
    // show in both.
    val result = HighlightedTextSegment(left, top, pageIndex, timestamp, length, highLightPositions)
    result.scale = this.scale
    result.words.addAll(this.words)

    return result
  }
}

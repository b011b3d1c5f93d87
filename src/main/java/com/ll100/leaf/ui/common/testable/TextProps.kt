/*
 * Holds the text settings for one question: base and current font size, content width, text
 * colour, scale and class names; copy makes a new instance with the same values.
 */
package com.ll100.leaf.ui.common.testable

open class TextProps(
  val baseFontSize: Float,
  var fontSize: Float,
  var contentWidth: Int,
  val questionId: Long,
  var textColor: Int
) {
  var classNames: MutableList<String> = mutableListOf()
  var scale: Float = 1.0f

  open fun copy(): TextProps {
    // The copy gets its own class list.
    val result = TextProps(baseFontSize, fontSize, contentWidth, questionId, textColor)
    result.scale = this.scale
    result.classNames.addAll(this.classNames)

    return result
  }
}

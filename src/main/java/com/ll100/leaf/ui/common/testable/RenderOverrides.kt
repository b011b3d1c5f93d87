/*
 * Carries optional style changes (color, scale, font size and extra class names) that can be
 * layered with mergeInto, copied, compared by value, and written onto TextProps with applyTo. Null
 * fields mean no change, so each layer replaces only the values it sets, while class names
 * accumulate.
 */
package com.ll100.leaf.ui.common.testable

class RenderOverrides {
  var classNames = mutableListOf<String>()
  var color: Int? = null
  var scale: Float? = null
  var fontSize: Float? = null

  fun mergeInto(overrides: RenderOverrides) {
    this.color?.let {
      overrides.color = it
    }

    this.scale?.let {
      overrides.scale = it
    }

    this.fontSize?.let {
      overrides.fontSize = it
    }

    // Class names are appended rather than replaced, so merging the same overrides twice adds
    // duplicates.
    overrides.classNames.addAll(this.classNames)
  }

  fun applyTo(props: TextProps) {
    this.color?.let {
      props.textColor = it
    }

    // For example, baseFontSize 10 with scale 1.5 gives fontSize 15.
    this.scale?.let {
      props.fontSize = props.baseFontSize * it
    }

    this.fontSize?.let {
      props.scale = it
    }

    props.classNames.addAll(this.classNames)
  }

  fun copy(): RenderOverrides {
    val b = RenderOverrides()
    b.classNames.addAll(this.classNames)
    b.color = this.color
    b.scale = this.scale
    b.fontSize = this.fontSize
    return b
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    val b = other as RenderOverrides
    if (classNames != b.classNames) return false
    if (color != b.color) return false
    if (scale != b.scale) return false
    if (fontSize != b.fontSize) return false
    return true
  }
}

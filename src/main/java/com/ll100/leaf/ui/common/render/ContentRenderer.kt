/*
 * Draws a content node as a horizontal rule: setup adds a full-width RelativeLayout one dip tall
 * to the container and fills it with the resolved text colour. The renderer has no children, and
 * it ignores scores and token mappings. applyState records a state only for its exact path.
 * applyStyle2 then repaints the line in the warning colour for "highlight", or otherwise in the
 * merged colour. setup must run before applyStyle2, because applyStyle2 reads the lateinit view
 * and env.
 */
package com.ll100.leaf.ui.common.render

import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderOverrides
import com.ll100.leaf.ui.student_taught.ChildListener
import org.jetbrains.anko.dip
import java.math.BigDecimal

@Suppress("unused", "UNUSED_PARAMETER")
class ContentRenderer : BaseTextElement {
  override var path: String
  private var node: ContentNode2
  lateinit var view: RelativeLayout
  lateinit var env: RenderEnv
  /**
   * Last state set through applyState; only "highlight" changes how applyStyle2 paints the line.
   */
  private var state: String? = null
  private var listener: ChildListener? = null
  private var basic: RenderOverrides
  /**
   * Text colour resolved in setup; it is the fallback colour in applyStyle2.
   */
  private var lineColor = 0

  constructor(path: String, node: ContentNode2, basic: RenderOverrides) {
    this.path = path
    this.node = node
    this.basic = basic
  }

  private val marginRatio = 0.6f
  /**
   * Scores have no effect on a line, so nothing is done.
   */
  override fun applyScores(scores: Map<String, BigDecimal>) = Unit

  override fun getViews(): List<View> {
    return listOf(view)
  }

  override fun applyState(path: String, state: String) {
    // Only an exact path match counts, because the line has no children to forward a descendant
    // path to.
    if (path != this.path) return
    this.state = state
    baseApplied = false
  }

  private var nodeMap: LinkedHashMap<MediaTiming, PathTokens> = linkedMapOf()

  /**
   * Returns the same map instance on every call; nothing in this class adds entries to it.
   */
  override fun collectExtras(): LinkedHashMap<MediaTiming, PathTokens> {
    return nodeMap
  }

  override fun setup(
      env: RenderEnv,
      default: TextProps,
      container: ViewGroup,
      listener: ChildListener?
  ) {
    setListener(listener)
    view = RelativeLayout(env.context)
    this.env = env
    // Of the merged props, only textColor is used here, to colour the line.
    val props = prepareProps(default)
    val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            env.context.dip(1)
    )
    // Bottom margin is derived from the inherited baseFontSize: baseFontSize 10, scale 1, density 2 gives
    // 20px * 0.6 = 12px.
    layoutParams.setMargins(0, 0, 0, (env.context.dip(default.baseFontSize) * marginRatio * default.scale).toInt())
    view.layoutParams = layoutParams
    lineColor = props.textColor
    view.setBackgroundColor(props.textColor)
    container.addView(view)
  }

  override val tokenMapping: LinkedHashMap<String, List<String>> = linkedMapOf()

  override fun applyStyle2(base: RenderOverrides) {
    // Works on a copy of base; this element's overrides, if any, are merged into the copy.
    val font = base.copy()
    this.overrides?.mergeInto(font)

    when (state) {
      "highlight" -> {
        view.setBackgroundColor(ContextCompat.getColor(env.context, R.color.color_warning))
      }
      else -> {
        // Without a colour from base or overrides the line keeps the colour it was set up with.
        view.setBackgroundColor(font.color ?: lineColor)
      }
    }
  }

  fun setListener(listener: ChildListener?) {
    this.listener = listener
  }

  override fun load(scope: AttributeScope,
           testingEnabled: Boolean) {
    // A line has nothing to build from child nodes, so only the testing flag is kept.
    this.testingEnabled = testingEnabled
  }

  /**
   * Starts from a copy of default, appends the node's style class names, then applies basic, so
   * basic's settings take effect last.
   */
  fun prepareProps(default: TextProps): TextProps {
    val props = default.copy()
    props.classNames.addAll(node.style)
    this.basic.applyTo(props)
    return props
  }
}

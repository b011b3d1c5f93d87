/*
 * Renders one list item. load builds the item's content elements from the node's children through
 * TreeBuilder and collects their token mappings. setup then either shows the node's testing text
 * or binds those elements into a ListElementView together with the list type and the item number.
 * applyState and applyScores forward to the children when the change concerns them. applyStyle2
 * merges the incoming base with this item's overrides, switches it to the warning colour for
 * "highlight" and hands it to every child. load must come before setup, so that there are children
 * to bind.
 */
package com.ll100.leaf.ui.common.render

import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.model.ListItemNode
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.ListElementView
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderOverrides
import com.ll100.leaf.ui.student_taught.ChildListener
import org.jetbrains.anko.dip
import java.math.BigDecimal

@Suppress("unused", "UNUSED_PARAMETER")
class NodeItemView : BaseTextElement {
  override var path: String
  private var node: ListItemNode
  /**
   * Number shown for the item; NodeListView passes the child's 0-based position plus one.
   */
  private val index: Int
  private val listType: String
  lateinit var itemView: ListElementView
  lateinit var env: RenderEnv
  private var state: String? = null
  private var listener: ChildListener? = null
  private var basic: RenderOverrides

  constructor(path: String,
              node: ListItemNode,
              index: Int,
              listType: String,
              basic: RenderOverrides) {
    this.path = path
    this.node = node
    this.index = index
    this.listType = listType
    this.basic = basic
  }

  private val items: MutableList<Renderable> = mutableListOf()
  private val marginRatio = 0.4f
  override fun applyScores(scores: Map<String, BigDecimal>) {
    // Acts only when a scored key is among the tokens collected from the children. For example,
    // with mapping keys {a, b}, scores {b} reset the flag and are forwarded, while scores {c} do
    // nothing.
    this.takeIf { this.tokenMapping.keys.intersect(scores.keys).any() }?.apply {
      baseApplied = false
      items.forEach { it.applyScores(scores) }
    }
  }

  override fun getViews(): List<View> {
    return listOf(itemView as View)
  }

  override fun applyState(path: String, state: String) {
    // Paths match by prefix. For an item at "list/0/", a state for "list/0/2" goes to the
    // children, and one for exactly "list/0/" is kept here.
    if (!path.startsWith(this.path)) return
    baseApplied = false
    if (path != this.path) {
      items.forEach { it.applyState(path, state) }
    } else {
      this.state = state
      // This flag is handed unchanged to every child in applyStyle2.
      isDirty = true
    }
  }

  override fun collectExtras(): LinkedHashMap<MediaTiming, PathTokens> {
    val extras: LinkedHashMap<MediaTiming, PathTokens> = linkedMapOf()
    // An item with its own media timing adds an entry keyed by that timing, holding this path, the
    // node and the style tokens gathered by StyleCollector. Children's entries are added
    // afterwards, so a child with the same timing replaces this entry.
    if (node.extra != null) {
      val visitor = StyleCollector()
      node.accept(visitor)
      extras[node.extra!!] = PathTokens(path, node, visitor.tokens)
    }
    items.forEach { extras.putAll(it.collectExtras()) }
    return extras
  }

  override fun setup(
      env: RenderEnv,
      default: TextProps,
      container: ViewGroup,
      listener: ChildListener?
  ) {
    setListener(listener)
    itemView = ListElementView(env)
    this.env = env
    val props = prepareProps(default)

    // When testing text exists for the node, only that text view is added and the children are not
    // bound.
    getTestingText(node)?.let {
      renderText(env, it, node, props)
      container.addView(testingTextView)
    } ?: run {
      // item margin bottom
      val layoutParams = createLayoutParams(props)
      // Same rule as the list, with a smaller ratio: baseFontSize 10, scale 1, density 2 gives 20px * 0.4
      // = 8px.
      layoutParams.setMargins(0, 0, 0, (env.context.dip(props.baseFontSize) * marginRatio * props.scale).toInt())
      itemView.layoutParams = layoutParams
      // Children get the item's props without the block centre class and with scale reset to 1.
      val itemProps = createChildProps(props)
      itemView.bind(this.listType, this.index, items, itemProps, listener)
      container.addView(itemView)
    }
  }

  override val tokenMapping: LinkedHashMap<String, List<String>> = linkedMapOf()

  override fun applyStyle2(base: RenderOverrides) {
    // item 的 font 由 container 传入的进行一下 merge
    val font = base.copy()
    this.overrides?.mergeInto(font)

    when (state) {
      "highlight" -> {
        // Only "highlight" recolours; any other state leaves the merged font as it is.
        font.color = ContextCompat.getColor(env.context, R.color.color_warning)
      }
    }
    this.items.forEach {
      it.applyBase(font, isDirty = isDirty)
    }
  }

  fun setListener(listener: ChildListener?) {
    this.listener = listener
  }

  /**
   * Builds the item's content elements from the item node's children, under this item's path.
   */
  override fun load(scope: AttributeScope, testingEnabled: Boolean) {
    val builder = TreeBuilder(path, scope, testingEnabled)
    node.children.forEach { it.accept(builder) }
    // Clearing first makes a repeated load replace the children rather than append to them.
    items.clear()
    items.addAll(builder.elements)
    // Mappings of all children are merged, and a later child wins on a duplicate key.
    items.forEach { tokenMapping.putAll(it.tokenMapping) }
    this.testingEnabled = testingEnabled
  }

  fun createChildProps(nodeProps: TextProps): TextProps {
    val props = nodeProps.copy()
    // minus builds a new list without the first occurrence of blockCenterClass, so
    // nodeProps.classNames itself is not changed.
    props.classNames = nodeProps.classNames.minus(BaseTextElement.blockCenterClass).toMutableList()
    props.scale = 1.toFloat()
    return props
  }

  /**
   * Copies nodeProps, appends the node's style classes, then applies basic, so basic's settings
   * take effect last.
   */
  fun prepareProps(nodeProps: TextProps): TextProps {
    val props = nodeProps.copy()
    props.classNames.addAll(node.style)
    this.basic.applyTo(props)
    return props
  }
}

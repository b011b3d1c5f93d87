/*
 * Renders an ordered or bullet list as a vertical LinearLayout of NodeItemView children. load
 * creates one item for each child node, with its own path, a 1-based number and the list type,
 * loads each item and merges their token mappings. setup then either shows the node's testing text
 * or builds the layout and sets up every loaded item inside it. applyState, applyScores and
 * applyStyle2 pass state, scores and the merged font, turned to the warning colour for
 * "highlight", down to the items. load must run before setup, because setup only sets up the items
 * that load created.
 */
package com.ll100.leaf.ui.common.render

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.BulletListNode
import com.ll100.leaf.model.ListNode
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.model.OrderedListNode
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderOverrides
import com.ll100.leaf.ui.student_taught.ChildListener
import org.jetbrains.anko.dip
import java.math.BigDecimal

@Suppress("unused", "UNUSED_PARAMETER")
class NodeListView : BaseTextElement {
  override var path: String
  private var node: ListNode
  private var listType: String
  private var basic: RenderOverrides
  lateinit var listView: LinearLayout
  lateinit var env: RenderEnv
  private var state: String? = null
  private var listener: ChildListener? = null

  /**
   * An OrderedListNode builds an ordered list and a BulletListNode an unordered one; listType is passed to
   * every item.
   */
  constructor(path: String,
              node: OrderedListNode,
              basic: RenderOverrides) {
    this.path = path
    this.node = node
    this.listType = "ol"
    this.basic = basic
  }

  constructor(path: String,
              node: BulletListNode,
              basic: RenderOverrides) {
    this.path = path
    this.node = node
    this.listType = "ul"
    this.basic = basic
  }

  private var items: MutableList<NodeItemView> = mutableListOf()
  private val marginRatio = 0.6f
  override fun applyScores(scores: Map<String, BigDecimal>) {
    this.takeIf { this.tokenMapping.keys.intersect(scores.keys).any() }?.apply {
      baseApplied = false
      items.forEach { it.applyScores(scores) }
    }
  }

  override fun getViews(): List<View> {
    // When setup showed testing text, listView is never created, so the testing text view is
    // returned instead.
    return listOf(if (::listView.isInitialized) listView as View else testingTextView as View)
  }

  override fun applyState(path: String, state: String) {
    // Paths match by prefix. A state for "a/1/x" is forwarded to the items, where only the item
    // whose path it starts with takes it, while a state for exactly this path is kept here.
    if (!path.startsWith(this.path)) return
    baseApplied = false
    if (path != this.path) {
      items.forEach { it.applyState(path, state) }
    } else {
      this.state = state
      isDirty = true
    }
  }

  override fun collectExtras(): LinkedHashMap<MediaTiming, PathTokens> {
    val extras: LinkedHashMap<MediaTiming, PathTokens> = linkedMapOf()
    // A list with its own media timing adds an entry for it first. Entries from the items follow,
    // and any of them with the same timing overwrite it.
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
    this.env = env
    val props = prepareProps(default)

    getTestingText(node)?.let {
      renderText(env, it, node, props)
      container.addView(testingTextView)
    } ?: run {
      listView = LinearLayout(env.context)
      val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.MATCH_PARENT)
      // With baseFontSize 10, scale 1 and density 2, the gap below the list is 20px * 0.6 = 12px.
      layoutParams.setMargins(0, 0, 0, (env.context.dip(props.baseFontSize) * marginRatio * props.scale).toInt())
      listView.layoutParams = layoutParams
      listView.orientation = LinearLayout.VERTICAL
      this.items.forEach {
        // Each item gets its own copy of the props, without the block centre class and with scale
        // 1.
        val childProps = createChildProps(props)
        it.setup(env, childProps, listView, listener)
      }
      container.addView(listView)
    }
  }

  override val tokenMapping: LinkedHashMap<String, List<String>> = linkedMapOf()

  override fun applyStyle2(base: RenderOverrides) {
    // item 的 font 由 container 传入的进行一下 merge
    val font = base.copy()
    this.overrides?.mergeInto(font)

    when (state) {
      "highlight" -> {
        font.color = ContextCompat.getColor(env.context, R.color.color_warning)
      }
    }
    this.items.forEach {
      // Every item receives the same merged font and the same isDirty value.
      it.applyBase(font, isDirty)
    }
  }

  override fun load(scope: AttributeScope,
           testingEnabled: Boolean) {
    // A fresh list, so reloading replaces the items instead of adding to them.
    items = mutableListOf()
    node.children.forEachIndexed { index, child ->
      val renderFont = RenderOverrides()
      // Only the last item gets fontSize 0 in its own overrides; with three children, that is the
      // child at index 2.
      if (index == node.children.size - 1) renderFont.fontSize = 0F
      // Item paths use the 0-based index, while the displayed number is index + 1. For example,
      // the third child of list "a" gets path "a/2/" and number 3.
      items.add(NodeItemView("$path/$index/", child, (index + 1), listType, renderFont))
    }
    // Items must be loaded before their token mappings are copied below, since loading is what
    // fills each item's mapping.
    this.items.forEach { it.load(scope, testingEnabled) }
    this.items.forEach {
      // Copies each item's mapping as it is right after loading; entries added to an item
      // later are not seen here.
      this.tokenMapping.putAll(it.tokenMapping)
    }
    this.testingEnabled = testingEnabled
  }

  fun setListener(listener: ChildListener?) {
    this.listener = listener
  }

  fun createChildProps(nodeProps: TextProps): TextProps {
    val props = nodeProps.copy()
    // minus drops only the first occurrence of blockCenterClass and returns a new list, leaving
    // nodeProps.classNames untouched.
    props.classNames = nodeProps.classNames.minus(BaseTextElement.blockCenterClass).toMutableList()
    props.scale = 1.toFloat()
    return props
  }

  /**
   * Copies default, appends the node's style classes, then applies basic, so basic's settings take
   * effect last.
   */
  fun prepareProps(default: TextProps): TextProps {
    val props = default.copy()
    props.classNames.addAll(node.style)
    this.basic.applyTo(props)
    return props
  }
}

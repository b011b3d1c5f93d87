/*
 * Renders a NodeContainer either as a vertical LinearLayout of child renderables or, in testing
 * mode, as a single text view. load must run first: it builds the children with TreeBuilder,
 * gathers their token mappings and sets testingEnabled. setup then creates the views and nests the
 * children's views inside. applyState and applyScores route to the children by path prefix or
 * token key and clear baseApplied. applyStyle2 merges the base style with this element's overrides
 * and highlight, then either recolours the testing view or pushes the style down to the children.
 * collectExtras maps media timings to path tokens for this node and every descendant.
 */
package com.ll100.leaf.ui.common.render

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.model.NodeContainer
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderOverrides
import com.ll100.leaf.ui.student_taught.ChildListener
import org.jetbrains.anko.dip
import java.math.BigDecimal

class ContainerElement(override val path: String, val node: NodeContainer, private val basic: RenderOverrides) : BaseTextElement() {
    /**
     * Only the value "highlight" changes anything, in applyStyle2.
     */
    private var highlightState: String? = null
    var builder: ChildListener? = null
    /**
     * Empty until load runs, so a setup before load produces an empty layout.
     */
    private var children: List<Renderable> = mutableListOf()

    init {
        // created but not stored
        AttributeScope()
    }

    override val tokenMapping: LinkedHashMap<String, List<String>> = LinkedHashMap()
    private val scaleFactor = 0.9F
    /**
     * The testing text view, when present, replaces the container layout.
     */
    override fun getViews(): List<View>
        = testingTextView?.let { listOf<View>(it) } ?: listOf(view)

    override fun applyScores(scores: Map<String, BigDecimal>) {
        // Ignores scores unless one of their keys is a token gathered from the children in load.
        // In testing mode the children have no views, so they are not updated.
        if (tokenMapping.keys.intersect(scores.keys).isEmpty()) return
        baseApplied = false
        if (testingTextView == null) {
            children.forEach { it.applyScores(scores) }
        }
    }

    override fun applyState(path: String, state: String) {
        // An exact path match sets this element's own highlight; a longer path with this prefix is
        // passed to every child, and each child filters it again.
        if (!path.startsWith(this.path)) return
        baseApplied = false
        if (path == this.path) {
            highlightState = state
            isDirty = true
        } else {
            children.forEach { it.applyState(path, state) }
        }
    }

    override fun collectExtras(): LinkedHashMap<MediaTiming, PathTokens> {
        val result = LinkedHashMap<MediaTiming, PathTokens>()
        // Only nodes with an extra timing add an entry. A child's entry with the same timing key
        // replaces it through putAll.
        node.extra?.let {
            val collector = StyleCollector()
            node.accept(collector)
            result[it] = PathTokens(path, node, collector.tokens)
        }

        children.forEach {
            result.putAll(it.collectExtras())
        }
        return result
    }

    override fun setup(env: RenderEnv, default: TextProps, container: ViewGroup, listener: ChildListener?) {
        builder = listener
        this.env = env
        // nodeProps is set before the testing branch because applyStyle2 falls back to
        // nodeProps.textColor.
        this.nodeProps = mergeStyle(default)

        getTestingText(node)?.let {
            renderText(env, it, node, nodeProps)
            container.addView(testingTextView)
            // Returning here leaves view uninitialised, which is why getViews prefers
            // testingTextView.
            return
        }

        view = LinearLayout(env.context).apply {
            orientation = (LinearLayout.VERTICAL)
        }

        // Children get a copy without the block-center class and with scale 1, so centring and
        // scaling are not inherited.
        val params = prepareProps(nodeProps)
        // The bottom margin is the anko result for nodeProps.baseFontSize × 0.9 × scale, e.g. 40 × 0.9 ×
        // 1.0 = 36 pixels.
        val fontSize = env.context.dip(nodeProps.baseFontSize) * scaleFactor * nodeProps.scale
        view.layoutParams = createLayoutParams(nodeProps).apply {
            setMargins(0, 0, 0, fontSize.toInt())
        }
        // Children add their views to this layout before the layout itself joins the container.
        children.forEach { it.setup(env, params, view, listener) }
        container.addView(view)
    }

    override fun applyStyle2(base: RenderOverrides) {
        // Styles are merged into a copy of base rather than base itself, so siblings given the
        // same base see it unchanged.
        val appliedStyles = base.copy()
        overrides.mergeInto(appliedStyles)
        when (highlightState) {
            "highlight" -> appliedStyles.color = (ContextCompat.getColor(env.context, R.color.color_warning))
        }
        val currentTextView = testingTextView
        if (currentTextView != null) {
            currentTextView.setTextColor(appliedStyles?.color ?: nodeProps.textColor)
            return
        }
        children.forEach {
            // Passing isDirty as force makes every child reapply after this element's overrides
            // change, even if the children already applied their base.
            it.applyBase(appliedStyles, isDirty)
        }
    }

    override fun load(ctx: AttributeScope, force: Boolean) {
        val builder = TreeBuilder(path, ctx, force)
        // The callback is replaced before each child is visited, so only the last child's callback
        // sets fontSize to 0 on the value the builder hands it.
        node.children.forEachIndexed { index, child ->
            builder.callback = {
                if (index == node.children.size - 1) {
                    it.fontSize = 0f
                }
            }
            child.accept(builder)
        }
        // The force flag of load decides whether setup later renders testing text.
        testingEnabled = force
        children = builder.elements
        // When children share a token key, the later child's list wins.
        children.forEach { this.tokenMapping.putAll(it.tokenMapping) }
    }

    fun mergeStyle(default: TextProps): TextProps {
        val nodeProps = default.copy()
        // The node's own classes are appended after the inherited ones, and the basic overrides
        // are applied last, so they take precedence.
        nodeProps.classNames.addAll(node.style)
        basic.applyTo(nodeProps)
        return nodeProps
    }

    fun prepareProps(nodeProps: TextProps): TextProps = nodeProps.copy().apply {
        classNames = classNames.minus(blockCenterClass).toMutableList()
        scale = 1F
    }

    /**
     * Set in setup, with view only outside testing mode; reading one before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var view: LinearLayout
    lateinit var env: RenderEnv
    lateinit var nodeProps: TextProps
}

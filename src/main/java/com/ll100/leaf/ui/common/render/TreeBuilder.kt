/*
 * Walks a node tree as a visitor and turns each supported node into a loaded Renderable, appended
 * to elements in visit order. Every element gets a unique path from a counter shared by the whole
 * builder, and an optional callback may adjust its RenderOverrides before it is built. Headers and
 * sections are built inside enqueue, so their flags are set on the shared AttributeScope that
 * their load receives. Groups and paragraphs read the header flag from that same scope.
 */
package com.ll100.leaf.ui.common.render

import com.ll100.leaf.model.DividerNode
import com.ll100.leaf.model.HeaderNode
import com.ll100.leaf.model.GroupNode
import com.ll100.leaf.model.TableNode
import com.ll100.leaf.model.SectionNode
import com.ll100.leaf.model.BulletListNode
import com.ll100.leaf.model.NodeVisitor
import com.ll100.leaf.model.ParagraphNode
import com.ll100.leaf.model.OrderedListNode
import com.ll100.leaf.ui.common.testable.RenderOverrides
import com.ll100.leaf.ui.common.testable.SpannableRenderer

class TreeBuilder(private val basePath: String?) : NodeVisitor() {
    /**
     * Shared across all node types, so sibling paths never repeat within one builder.
     */
    private var counter: Int = 0
    var context: AttributeScope = AttributeScope()
        private set
    var isFlagEnabled: Boolean = false
        private set
    var callback: ((RenderOverrides) -> Unit)? = null
    val elements: MutableList<Renderable> = mutableListOf()

    /**
     * Example: base q gives q/1/, then q/2/; a null base gives 1/.
     */
    fun nextPath(parent: String?): String {
        this.counter += 1
        return listOfNotNull(parent, this.counter.toString()).joinToString("/") + "/"
    }

    fun enqueue(action: () -> Unit) {
        // Runs the action inside context.scope; the header and section visits set their flags from
        // within it.
        context.scope { action() }
    }

    override fun visitHeaderNode(node: HeaderNode) {
        val path = nextPath(basePath)
        this.enqueue {
            this.context.setInHeader(true)
            val attach = RenderOverrides()
            this.callback?.invoke(attach)
            val container = ContainerElement(path, node, attach)
            container.load(context, isFlagEnabled)
            this.elements.add(container)
        }
    }

    override fun visitGroupNode(node: GroupNode) {
        val nextPath = nextPath(basePath)
        val attach = RenderOverrides()
        attach.classNames.add("strong")
        // Levels 1 to 5 map from huge down to normal; any other level, including 0 or 6 and above,
        // falls back to tiny.
        val size = when(node.level) {
            1 -> SpannableRenderer.SCALE_HUGE
            2 -> SpannableRenderer.SCALE_LARGE
            3 -> SpannableRenderer.SCALE_MEDIUM
            4 -> SpannableRenderer.SCALE_SMALL
            5 -> SpannableRenderer.SCALE_NORMAL
            else -> SpannableRenderer.SCALE_TINY
        }
        attach.scale = size

        // Inside a header, groups and paragraphs get fontSize 0.4f before the callback runs, so
        // the callback can still change it.
        if (this.context.isInHeader()) {
            attach.fontSize = 0.4f
        }

        this.callback?.invoke(attach)
        val text = NodeTextView(nextPath, node, attach)
        text.load(context, isFlagEnabled)
        this.elements.add(text)
    }

    override fun visitDividerNode(node: DividerNode) {
        val nextPath = nextPath(basePath)
        // Dividers are the only nodes here whose overrides are not passed to the callback.
        val styles = RenderOverrides()
        val container = ContentRenderer(nextPath, node, styles)
        container.load(context, isFlagEnabled)
        this.elements.add(container)
    }

    override fun visitOrderedListNode(node: OrderedListNode) {
        val locaPath = nextPath(basePath)
        val attach = RenderOverrides()
        this.callback?.invoke(attach)
        val mediaView = NodeListView(locaPath, node, attach)
        mediaView.load(context, isFlagEnabled)
        this.elements.add(mediaView)
    }

    override fun visitBulletListNode(node: BulletListNode) {
        val locaPath = nextPath(basePath)
        val attach = RenderOverrides()
        this.callback?.invoke(attach)
        val container = NodeListView(locaPath, node, attach)
        container.load(context, isFlagEnabled)
        this.elements.add(container)
    }

    override fun visitParagraphNode(node: ParagraphNode) {
        val nextPath = nextPath(basePath)
        val attach = RenderOverrides()
        if (this.context.isInHeader()) {
            attach.fontSize = 0.4f
        }
        this.callback?.invoke(attach)
        val text = NodeTextView(nextPath, node, attach)
        text.load(context, isFlagEnabled)
        this.elements.add(text)
    }

    override fun visitSectionNode(node: SectionNode) {
        val path = nextPath(basePath)
        this.enqueue {
            this.context.setInSection(true)
            val attach = RenderOverrides()
            this.callback?.invoke(attach)
            val container = ContainerElement(path, node, attach)
            container.load(context, isFlagEnabled)
            this.elements.add(container)
        }
    }

    override fun visitTableNode(node: TableNode) {
        val nextPath = nextPath(basePath)
        val settings = RenderOverrides()
        this.callback?.invoke(settings)
        val container = TableElement(nextPath, node, settings)
        container.load(context, isFlagEnabled)
        this.elements.add(container)
    }

    /**
     * isFlagEnabled is passed as the testingEnabled argument to every element's load.
     */
    constructor(basePath: String?, isFlagEnabled: Boolean) : this(basePath) {
        this.isFlagEnabled = isFlagEnabled
    }

    /**
     * Uses the given AttributeScope in place of a fresh one, so flags already set on it, such as
     * the header flag, affect the groups and paragraphs this builder creates.
     */
    constructor(basePath: String?, ctx: AttributeScope, isFlagEnabled: Boolean) : this(basePath) {
        this.context = ctx
        this.isFlagEnabled = isFlagEnabled
    }
}

package com.ll100.leaf.ui.common.testable

import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.ContentNode
import com.ll100.leaf.model.DividerNode
import com.ll100.leaf.model.InlineContent
import com.ll100.leaf.model.NodeVisitor
import com.ll100.leaf.model.RubyContent
import com.ll100.leaf.model.DetailsNode
import com.ll100.leaf.model.ParagraphNode
import org.jetbrains.anko.dip

/**
 * Turns each top-level node into one view and appends it to views in visit order; a divider
 * becomes a 1dp rule and a paragraph becomes one RowRenderer.
 */
class LayoutVisitor(
    private val props: QuestionProps,
    private val env: RenderEnv,
    private val context: NodeContext,
    private val parent: SummaryBinder?,
) : NodeVisitor() {
    val views = mutableListOf<RelativeLayout>()

    /**
     * contentAdded makes the display number appear in the first paragraph only. Later paragraphs still
     * queue a RubyContent, but without the number text.
     */
    private var contentAdded = false
    private val pendingNodes = mutableListOf<ContentNode>()

    override fun visitDetailsNode(node: DetailsNode) {
        val questionDetails = QuestionDetailsView(
            env = env,
            summary = node.summary,
            children = node.children,
        )
        questionDetails.render()
        views.add(questionDetails)
    }

    override fun visitDividerNode(node: DividerNode) {
        val end = RelativeLayout(env.context)
        val endParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, env.context.dip(1))
        // These margins are raw pixels, unlike the height, which goes through dip().
        endParams.setMargins(0, 30, 0, 30)
        end.layoutParams = endParams
        end.setBackgroundColor(ContextCompat.getColor(env.context, R.color.border_primary_color))
        views.add(end)
    }

    /**
     * The accessibility block is inserted at most once per visitor, before the first paragraph
     * visited.
     */
    private var accessibilityAdded = false

    override fun visitParagraphNode(node: ParagraphNode) {
        val row = RowRenderer(env, props, context, parent)
        // The cell renderer gets its own props.copy() rather than the shared props.
        val cell = SpannableRenderer(env, props.copy(), context, row.textView, null, hashMapOf(), hashMapOf())
        val nodes = node.children

        props.displayNumber?.let { numberText ->
            val rubyContent = RubyContent()
            if (!contentAdded) {
                val line = InlineContent()
                line.content = numberText
                rubyContent.contentChildren.add(line)
                contentAdded = true
            }
            pendingNodes.add(rubyContent)
        }

        if (props.isAnswerable && props.question.manualCheck) {
            val rubyContent = RubyContent()
            val line = InlineContent()
            line.content = "[批改] "
            rubyContent.contentChildren.add(line)
            rubyContent.style.add("tp-text-muted")
            pendingNodes.add(rubyContent)
        }

        if (props.question.contentAccessibility != null && !accessibilityAdded) {
            val block = AccessibilityBlock(env, row.textView, cell.result, props)
            accessibilityAdded = true
            pendingNodes.add(block)
        }

        // Queued prefix nodes go before the paragraph's own children. They are cleared so the next
        // paragraph does not repeat them.
        val mergedNodes = pendingNodes + nodes
        pendingNodes.clear()

        // The context receives the merged list, prefixes included, so the index set below points
        // into the same list.
        context.setNodes(mergedNodes)

        mergedNodes.forEachIndexed { index, contentNode ->
            context.setIndex(index)
            contentNode.accept(cell)
        }

        row.setContent(cell.result, cell.getSpanStates())

        views.add(row)
    }
}

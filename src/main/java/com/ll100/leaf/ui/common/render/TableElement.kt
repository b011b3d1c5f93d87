/*
 * Renders a table node as a grid of per-cell text elements and routes score, state and style
 * updates down to those cells. load creates one NodeTextView per cell, grouped by row in insertion
 * order, and merges the cells' token mappings. setup then builds a TableLayout of weighted cells,
 * or a single text view when testing text exists. applyState records table- and row-level
 * highlight states by path, and the style pass turns them into a warning colour and a dirty flag
 * for the affected cells.
 */
package com.ll100.leaf.ui.common.render

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.TableNode
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.model.TableRowNode
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderOverrides
import com.ll100.leaf.ui.student_taught.ChildListener
import org.jetbrains.anko.dip
import java.math.BigDecimal

/**
 * Renders a TableNode as a TableLayout of NodeTextView cells; build must run before setup, since
 * setup only lays out rows that build created.
 */
class TableElement(override val path: String, private val node: TableNode, private val basic: RenderOverrides): BaseTextElement() {
    lateinit var tableLayout: TableLayout
    /**
     * Insertion-ordered map, so a row's position here matches its index in the node and in the
     * paths applyState compares.
     */
    private val rows: MutableMap<TableRowNode, MutableList<NodeTextView>> = mutableMapOf()
    private var highlightState: String? = null
    val rowStates: MutableMap<TableRowNode, String> = HashMap()
    /**
     * Marks rows whose state changed so their cells are restyled even when the table itself is not
     * dirty.
     */
    val rowFlags: HashMap<TableRowNode, Boolean> = HashMap()
    private val spacingFactor = 0.6f
    lateinit var env: RenderEnv
    private var owner: ChildListener? = null
    override val tokenMapping: LinkedHashMap<String, List<String>> = LinkedHashMap()

    fun setOwner(p: ChildListener?) {
        this.owner = p
    }


    fun deriveTableProps(default: TextProps): TextProps {
        val attach = default.copy()
        attach.classNames.addAll(this.node.style)
        this.basic.applyTo(attach)
        return attach
    }

    fun deriveRowProps(tableProps: TextProps, rowElement: TableRowNode): TextProps {
        val rowProps = tableProps.copy()
        // Rows drop the block-centre class and reset scale to 1, so neither carries over from the
        // table props.
        rowProps.classNames = rowProps.classNames.minus(BaseTextElement.blockCenterClass).toMutableList()
        rowProps.classNames.addAll(rowElement.style)
        rowProps.scale = 1f
        return rowProps
    }

    fun deriveCellProps(rowProps: TextProps): TextProps {
        val cellProps = rowProps.copy()
        return cellProps
    }

    /**
     * When setup took the testing-text path, tableLayout is never initialised, so the testing view
     * must be checked first.
     */
    override fun getViews(): List<View>
        = testingTextView?.let { listOf<View>(it) } ?: listOf(tableLayout)



    override fun applyScores(scores: Map<String, BigDecimal>) {
        // Skips all work when none of the score keys belong to a token in this table's cells.
        if (tokenMapping.keys.intersect(scores.keys).isEmpty()) {
            return
        }
        this.baseApplied = false
        rows.forEach { (_, children) ->
            children.forEach(action = { cell ->
                cell.applyScores(scores)
            })
        }
    }

    override fun applyState(path: String, state: String) {
        // Path example: for table path 1/, row 0 is 1//0/ and its cell 2 is 1//0/2/, matching the
        // paths built in load; an exact row path records a row state, and a longer one is
        // forwarded to that row's cells.
        if (!path.startsWith(this.path)) {
            return
        }
        this.baseApplied = false
        if (path == this.path) {
            this.highlightState = state
            this.isDirty = true
            return
        }
        rows.keys.forEachIndexed { index, trElement ->
            val trPath = "${this.path}/$index/"
            if (trPath == path) {
                this.rowStates[trElement] = state
                this.rowFlags[trElement] = true
            } else if (path.startsWith(trPath)) {
                val rowElement = this.rows[trElement]!!
                rowElement.forEach { cell ->
                    cell.applyState(path, state)
                }
            }
        }
    }

    override fun collectExtras(): LinkedHashMap<MediaTiming, PathTokens> {
        val buffer = LinkedHashMap<MediaTiming, PathTokens>()
        // The table's own media entry goes in first, with tokens collected by walking the whole
        // table node; cell entries follow in row order and overwrite it if they share a timing
        // key.
        node.extra?.let {
            val collector = StyleCollector()
            node.accept(collector)
            buffer[it] = PathTokens(path, node, collector.tokens)
        }
        rows.values.forEach(action = { cellElement ->
            for (cell in cellElement) {
                buffer.putAll(cell.collectExtras())
            }
        })
        return buffer
    }

    override fun applyBase(base: RenderOverrides, applied: Boolean) {
        super.applyBase(base, applied)
        // Row flags are cleared after the super call, so a flag set by applyState lasts until the
        // next applyBase.
        rowFlags.clear()
    }

    override fun setup(env: RenderEnv, default: TextProps, container: ViewGroup, listener: ChildListener?) {
        setOwner(listener)
        val tableProps = this.deriveTableProps(default)
        this.env = env
        // With testing text available, the whole table is rendered as one text view and no
        // TableLayout is built.
        this.getTestingText(node)?.let {
            this.renderText(env, it, node, tableProps)
            container.addView(this.testingTextView)
            return
        }
        tableLayout = TableLayout(env.context)
        if (node.style.contains("tp-table-border")) {
            tableLayout.setBackgroundColor(tableProps.textColor)
            tableLayout.background = ContextCompat.getDrawable(env.context, R.drawable.border_table_view)
        }
        val layoutParams = TableLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        layoutParams.width = tableProps.contentWidth
        // Bottom margin scales with font size: baseFontSize 16 at density 2 gives dip 32, times
        // 0.6 and scale 1, so 19 px.
        layoutParams.setMargins(0, 0, 0, (env.context.dip(tableProps.baseFontSize) * spacingFactor * tableProps.scale).toInt())
        tableLayout.layoutParams = layoutParams
        rows.forEach { (key, value) ->
            getTestingText(key)?.let {
                this.renderText(env, it, node, tableProps)
                tableLayout.addView(this.testingTextView)
                // Skips the cells of this row only; the loop continues with the next row.
                return@forEach
            }

            val trView = TableRow(env.context)
            val rowProps = this.deriveRowProps(tableProps, key)
            value.forEach { cell ->
                val tdView = LinearLayout(env.context)
                val cellProps = this.deriveCellProps(rowProps)
                val tdParams = TableRow.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
                // Zero width with weight 1 splits the row width equally between its cells.
                tdParams.width =  env.context.dip(0)
                tdParams.setMargins(
                    env.context.dip(1),
                    env.context.dip(1),
                    env.context.dip(1),
                    env.context.dip(1)
                )
                tdView.layoutParams = tdParams
                val padding = env.context.dip(10)
                tdView.setPadding(padding, padding, padding, padding)

                cell.setup(env, cellProps, tdView, owner)
                trView.addView(tdView)
            }
            tableLayout.addView(trView)
        }
        container.addView(tableLayout)
    }

    override fun applyStyle2(base: RenderOverrides) {
        val attach = base.copy()
        this.overrides?.mergeInto(attach)
        // A table-level highlight recolours every row; a row highlight only recolours that row's
        // own copy.
        if (this.highlightState == "highlight") {
            attach.color = (ContextCompat.getColor(env.context, R.color.color_warning))
        }
        rows.forEach { (trElement, children) ->
            val rowStyle = attach.copy()
            if (rowStates[trElement] == "highlight") {
                rowStyle.color = (ContextCompat.getColor(env.context, R.color.color_warning))
            }

            children.forEach { cell ->
                cell.applyBase(rowStyle, this.isDirty || rowFlags[trElement] ?: false)
            }
        }
    }

    override fun load(ctx: AttributeScope, z: Boolean) {
        this.testingEnabled = z
        for ((index, rowElement) in this.node.children.withIndex()) {
            val rowPath = "${this.path}/$index/"
            this.rows[rowElement] = mutableListOf()
            for ((index2, _) in rowElement.children.withIndex()) {
                val cellNode = rowElement.children[index2]
                val attach = RenderOverrides()
                attach.fontSize = 0f
                val cell = NodeTextView(rowPath + index2.toString() + "/", cellNode, attach)
                cell.load(ctx, z)
                rows[rowElement]!!.add(cell)
            }
        }

        // Cells' token maps are merged in row order; a token key repeated in a later cell replaces
        // the earlier entry.
        rows.forEach(action = { (_, children) ->
            children.forEach(action = { cell ->
                tokenMapping.putAll(cell.tokenMapping)
            })
        })
    }
}

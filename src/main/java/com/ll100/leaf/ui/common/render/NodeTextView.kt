/*
 * Renders a parent node's children as styled text in one view and restyles that text from scores
 * and states. load() must run first: it maps each token uid to its texts and gives every extra a
 * path. setup() then builds the view and draws once with no states. applyScores() and applyState()
 * only store data and reset baseApplied. applyStyle2() redraws from what they stored, passing it
 * with the merged overrides to a SpanVisitor.
 */
package com.ll100.leaf.ui.common.render

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.model.ParentNode
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.NodeCursor
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderOverrides
import com.ll100.leaf.ui.common.testable.SpanVisitor
import com.ll100.leaf.ui.common.testable.StyledTextView
import com.ll100.leaf.ui.student_taught.ChildListener
import org.jetbrains.anko.dip
import java.math.BigDecimal

class NodeTextView(override val path: String, val node: ParentNode,basic:RenderOverrides):BaseTextElement() {
    lateinit var nodeProps: TextProps

    lateinit var textView: StyledTextView
    lateinit var env: RenderEnv
    private var state: String? = null;
    var listener: ChildListener? = null

    private val scale = 0.6f;
    private val basic=basic;
    override fun applyScores(scores: Map<String, BigDecimal>) {
        // Keeps only scores for this node's token uids; e.g. keys {a, z} against tokens {a, b}
        // store just a. With no match nothing changes, not even baseApplied. Stored scores
        // accumulate across calls, with newer values replacing older ones per key.
        val interests = tokenMapping!!.keys.intersect(scores.keys)
        if (interests.isEmpty()) {
            return;
        }
        baseApplied = false;
        tokenScores.putAll(scores.filterKeys { interests.contains(it) })
        return;

    }

    private var extraStates: MutableMap<MediaTiming, String> = HashMap();
    private var tokenScores: LinkedHashMap<String, BigDecimal> = LinkedHashMap();

    override fun applyState(path: String, state: String) {
        // Accepts this path and its sub-paths; other elements' paths are ignored.
        if (!path.startsWith(this.path)) {
            return;
        }
        baseApplied = false;
        if (path == this.path) {
            this.state = state;
            isDirty = true
        } else {
            // Rebuilt on each sub-path call, so only the latest sub-path keeps a state; e.g. with
            // path "p/", "p/1/" marks the second collected extra.
            extraStates = HashMap()
            for ((extra, pathToken) in collectExtras()) {
                if (pathToken.path == path) {
                    extraStates.put(extra, state);
                }
            }
        }

    }

    private var nodeStates: LinkedHashMap<MediaTiming, PathTokens> = LinkedHashMap();

    override fun collectExtras(): LinkedHashMap<MediaTiming, PathTokens> {
        return nodeStates
    }

    private fun buildStates() {
        // The node's own extra maps to this element's path and covers all its tokens.
        node.extra?.let {
            val collector = StyleCollector()
            node.accept(collector)
            collectExtras()[it] = PathTokens(path, node, collector.tokens)
        }

        var collector = ExtraNodeCollector()
        collector.collect(node.children);
        // 为每个带 extra 的子节点分配子路径
        for ((i, extra) in collector.extras.keys.withIndex()) {
            val node = collector.extras[extra]!!
            val c = StyleCollector()
            node.accept(c);
            // The index follows the collector's order, e.g. path "p/" gives "p/0/", "p/1/".
            collectExtras()[extra] = PathTokens(path + i + "/", node, c.tokens)
        }
    }

    override fun setup(
        env: RenderEnv,
        defaultProps: TextProps,
        container: ViewGroup,
        listener: ChildListener?
    ) {
        this.listener = listener
        this.env = env
        nodeProps = mergeStyle(defaultProps)
        textView = StyledTextView(env, nodeProps)
        val layoutParams=createLayoutParams(nodeProps)
        // The bottom margin is the base font size in pixels times 0.6 and the props scale, e.g.
        // 16dp at density 2 gives 32 × 0.6 × 1 = 19 px after truncation.
        layoutParams.setMargins(
            0,
            0,
            0,
            (env.context.dip(nodeProps.baseFontSize)*scale*nodeProps.scale).toInt()
        );
        textView.setLayoutParams(layoutParams)
        if (nodeProps.classNames.contains(textCenterClass)) {
            textView.setGravity(Gravity.CENTER_HORIZONTAL); // 设置内容居中
        } else {
            textView.setGravity(Gravity.LEFT)
        }

        // The first draw uses no states, scores or overrides, and it happens before the view joins
        // the container.
        render(HashMap(), HashMap(), RenderOverrides(),)

        container.addView(textView);
    }

    override fun applyStyle2(base:RenderOverrides) {
        // Copied so base is left as passed; the element's own overrides go on top, and a highlight
        // state sets the warning color last.
        val merged = base.copy()
        overrides?.mergeInto(merged)
        if (state == "highlight") {
            val color = ContextCompat.getColor(env.context, R.color.color_warning);
            merged.color = color
        }
        render(extraStates, tokenScores, merged);
        this.textView.invalidate();
    }

    fun render(extraStates:Map<MediaTiming,String>, tokenScores:Map<String,BigDecimal>,  overrides: RenderOverrides) {
        var cursor = NodeCursor()
        // The cursor tells the visitor which child is being visited.
        cursor.nodes = node.children
        var nodeProps=applyOverrides(this.nodeProps,overrides)
        textView.setTextColor(nodeProps.textColor)
        var visitor =
            SpanVisitor(nodeProps, env, textView, cursor, listener, HashMap<MediaTiming?, String>(extraStates), HashMap<String?, BigDecimal?>(tokenScores));
        index@ for ((i, child) in node.children.withIndex()) {
            cursor.index = i;
            child.accept(visitor);
        }
        val testingText=getTestingText(node)
        // Testing text, when present, replaces the styled spans.
        if(testingText!=null){
            textView.setText(testingText);
        }else {
            textView.setText(visitor.result);
        }
        // Only nodes with an extra react to taps, and they report that extra to the listener.
        if (node.extra != null) {
            textView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    listener?.onExtraSelected(node.extra)
                }
            })
        }
    }
    fun applyOverrides(nodeProps: TextProps, overrides: RenderOverrides): TextProps {
        var recv=nodeProps.copy();
        // The node's merged styles stay, and the overrides add theirs.
        overrides.applyTo(recv);
        return recv;
    }
    /**
     * Adds the node's style classes to the defaults, then applies the basic overrides given at
     * construction.
     */
    fun mergeStyle(props:TextProps):TextProps{
        var recv=props.copy();
        recv.classNames.addAll(node.style)
        basic.applyTo(recv);
        return recv;
    }
    override fun getViews(): List<View> {
        return listOf(textView);
    }

    override var tokenMapping: LinkedHashMap<String, List<String>> = LinkedHashMap();

    override fun load(ctx: AttributeScope, testingEnabled: Boolean) {
        this.testingEnabled = testingEnabled
        var collector = StyleCollector()
        collector.collect(node.children)
        tokenMapping = LinkedHashMap()
        // A uid seen twice keeps the later texts.
        for (token in collector.tokens) {
            tokenMapping[token.uid] = token.texts
        }
        buildStates();
    }

}

/*
 * Base for renderable text elements, tracking style overrides with two flags. applyStyle records
 * new overrides, marks the element dirty and clears baseApplied. applyBase then calls the
 * subclass's applyStyle2 once, unless forced, and clears the dirty flag. Shared helpers choose
 * layout params from class names and build a styled text view for testing text.
 */
package com.ll100.leaf.ui.common.render

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.model.Node
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderOverrides
import com.ll100.leaf.ui.common.testable.StyledTextView

abstract class BaseTextElement : Renderable {
    /**
     * Stays true from an override change until the next applyBase; subclasses can pass it on as
     * the force flag to their children.
     */
    var isDirty = false
    var overrides = RenderOverrides()
    var baseApplied = false
    var testingTextView: StyledTextView? = null
        private set
    var testingEnabled = false

    override fun applyStyle(overrides: RenderOverrides) {
        // Passing overrides equal to the current ones leaves both flags untouched, so no restyle
        // is triggered.
        if (overrides == this.overrides) return
        this.overrides = overrides
        baseApplied = false
        isDirty = true
    }

    override fun applyBase(base: RenderOverrides, force: Boolean) {
        // Without force, an element that already has its base applied is skipped until something
        // clears baseApplied.
        if (!force && baseApplied) return
        applyStyle2(base)
        baseApplied = true
        isDirty = false
    }

    fun createLayoutParams(props: TextProps): LinearLayout.LayoutParams {
        // The block-center class gives a wrap-content width centred horizontally; otherwise the
        // element spans the full width and is left-aligned.
        if (props.classNames.contains(blockCenterClass)) {
            return LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }

        return LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.LEFT
        }
    }

    fun renderText(env: RenderEnv, testingText: String, node: Node, nodeProps: TextProps) {
        testingTextView = StyledTextView(env, nodeProps).apply {
            setTextColor(nodeProps.textColor)
            textSize = nodeProps.fontSize
            text = testingText
        }

        // Text centring is checked across both the node's own style list and the inherited class
        // names.
        if ((node.style + nodeProps.classNames).contains(textCenterClass)) {
            testingTextView?.gravity = Gravity.CENTER_HORIZONTAL
        } else {
            testingTextView?.gravity = Gravity.LEFT
        }
    }

    /**
     * Returns null when testing is disabled or the node has no testing text; callers treat null as
     * "render normally".
     */
    fun getTestingText(node: ContentNode2): String? = if (testingEnabled) node.extra?.testing else null

    abstract fun applyStyle2(base: RenderOverrides)

    companion object BaseTextElementCompanion {
        val blockCenterClass = "tp-block-center"
        val textCenterClass = "tp-text-center"
    }
}

/*
 * A vertical, full-width LinearLayout that turns a list of ContentNode2 into elements through one
 * TreeBuilder, then sets up each element against itself with the RenderEnv and TextProps.
 */
package com.ll100.leaf.ui.common.testable

import android.widget.LinearLayout
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.ui.common.render.TreeBuilder

class ExplanView(val env: RenderEnv) : LinearLayout(env.context) {

    var onItemClick: (() -> Unit)? = null

    init {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    }

    fun bind(formattedContent: List<ContentNode2>, props: TextProps) = setContent(formattedContent, props)

    fun setContent(formattedContent: List<ContentNode2>, props: TextProps) {
        // The callback is replaced before each node, so only elements built while visiting the
        // last node get fontSize 0f.
        val builder = TreeBuilder(null)
        formattedContent.forEachIndexed { idx, it ->
            builder.callback = { basic ->
                if (idx == formattedContent.size - 1) {
                    basic.fontSize = 0f
                }
            }
            it.accept(builder)
        }
        builder.elements.forEach {
            it.setup(env, props, this)
        }
    }
}

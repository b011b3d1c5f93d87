/*
 * Defines the lifecycle every rendered element follows: load builds children from the node, setup
 * attaches views to a container, and the apply calls later restyle those views when base
 * overrides, scores or path-addressed states change.
 */
package com.ll100.leaf.ui.common.render

import android.view.View
import android.view.ViewGroup
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderOverrides
import com.ll100.leaf.ui.student_taught.ChildListener
import java.math.BigDecimal

interface Renderable {
    /**
     * Implementations shown here build it slash-terminated and match the paths given to applyState
     * against it by prefix.
     */
    val path: String

    fun setup(
        env: RenderEnv,
        default: TextProps,
        container: ViewGroup,
        listener: ChildListener? = null
    )

    /** Builds the element's children from its node; runs before setup. */
    fun load(scope: AttributeScope, testingEnabled: Boolean)

    /** 将指定元素的属性应用到渲染视图 */
    fun applyStyle(base: RenderOverrides)
    /** 应用分数变更 */
    fun applyScores(scores: Map<String, BigDecimal>)
    /** Render styles according to text state */
    fun applyState(path: String, state: String)
    /** 收集多媒体 */
    fun collectExtras(): LinkedHashMap<MediaTiming, PathTokens>

    fun applyBase(base: RenderOverrides, isDirty: Boolean)

    val tokenMapping: LinkedHashMap<String, List<String>>

    fun getViews(): List<View>
}

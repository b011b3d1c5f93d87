/*
 * Hooks the counter floating action button up to ButtonDragTouchListener for touch events and
 * ButtonDragVisibilityListener for drag events, and each listener is built with only the button
 * itself.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.util.AttributeSet
import kotlin.jvm.internal.Ref

class FloatingDraggableActionCounterButton(context: Context, attrs: AttributeSet) : com.andremion.counterfab.CounterFab(context, attrs) {
    init {
        // Drag offsets shared with the touch listener
        val dX = Ref.FloatRef()
        dX.element = 0f
        val dY = Ref.FloatRef()
        dY.element = 0f

        setOnTouchListener(ButtonDragTouchListener(this))
        setOnDragListener(ButtonDragVisibilityListener(this))
    }
}

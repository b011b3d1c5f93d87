/*
 * Subclasses BitmapDrawable but draws only the inner drawable it forwards to, drawing nothing
 * while that is null. setDrawable only stores the reference.
 */
package com.ll100.leaf.ui.common.testable

import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

class DelegatingDrawable : BitmapDrawable() {
    private var drawable: Drawable? = null

    fun setDrawable(drawable: Drawable?) {
        this.drawable = drawable
    }

    override fun draw(canvas: Canvas) {
        drawable?.let {
            it.draw(canvas)
        }
    }
}

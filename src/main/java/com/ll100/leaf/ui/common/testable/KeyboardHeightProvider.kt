package com.ll100.leaf.ui.common.testable

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver

/**
 * Watches the soft keyboard's height (the part of the window its visible frame leaves out at the
 * bottom) and tells the listener when it changes, until close().
 */
class KeyboardHeightProvider(activity: Activity) : ViewTreeObserver.OnGlobalLayoutListener {
    interface Listener {
        fun onKeyboardHeightChanged(height: Int)
    }

    private val root = activity.window.decorView
    private var listener: Listener? = null
    private var height = 0

    init {
        root.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onGlobalLayout() {
        val frame = Rect()
        root.getWindowVisibleDisplayFrame(frame)
        val keyboardHeight = maxOf(0, root.height - frame.bottom)
        if (keyboardHeight != height) {
            height = keyboardHeight
            listener?.onKeyboardHeightChanged(keyboardHeight)
        }
    }

    fun close() {
        root.viewTreeObserver.removeOnGlobalLayoutListener(this)
    }
}

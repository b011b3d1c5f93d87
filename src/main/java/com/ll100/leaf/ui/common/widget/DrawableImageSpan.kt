package com.ll100.leaf.ui.common.widget

import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/**
 * An inline image (its bounds already set) standing on the text's baseline.
 */
class DrawableImageSpan(drawable: Drawable) : ImageSpan(drawable, ALIGN_BASELINE)

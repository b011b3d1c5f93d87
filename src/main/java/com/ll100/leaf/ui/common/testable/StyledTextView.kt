/*
 * Text view that takes its colour and sp size from TextProps, uses the cached Noto Sans SC
 * typeface, makes links clickable through LinkMovementMethod, and adds 13 px line spacing with a
 * 1.2 multiplier.
 */
package com.ll100.leaf.ui.common.testable

import android.text.method.LinkMovementMethod
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import com.ll100.leaf.utils.TypefaceCache

class StyledTextView(val env: RenderEnv, val props: TextProps): AppCompatTextView(env.context) {
    init {
        setTextColor(props.textColor)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, props.fontSize)
        val fontPath = "fonts/Noto-Sans-SC-Regular.otf"
        setIncludeFontPadding(false)
        val typeface = TypefaceCache.loadTypeface(fontPath, env.context)
        setTypeface(typeface)
        movementMethod = LinkMovementMethod.getInstance()
        setLineSpacing(13f, 1.2f)
    }
}

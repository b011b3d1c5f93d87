/*
 * Builds a row of tappable option labels in a FlowLayout from rich-content options and reports the
 * chosen option's value to a listener. Callers register a listener through setOnSelect and call
 * setup, which clears the layout and renders each option through a SpanVisitor into a
 * StyledTextView that uses one shared TextProps style. A tap invokes whichever listener is set at
 * tap time, so the listener may also be set after setup.
 */
package com.ll100.leaf.ui.common.testable

import android.graphics.Color
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.InlineContent
import com.ll100.leaf.model.RichContent
import com.ll100.leaf.model.RubyContent
import com.ll100.leaf.utils.ScreenUtils
import com.nex3z.flowlayout.FlowLayout
import kotterknife.bindView
import org.jetbrains.anko.dip

class FlowOptionSelectView(val env: RenderEnv) : RelativeLayout(env.context) {
    val flowLayout: FlowLayout by bindView(R.id.flow_layout)
    /**
     * The property setter and setOnSelect would otherwise share one JVM signature, so the setter
     * is renamed.
     */
    @set:JvmName("onSelectValue")
    var onSelect: ((String) -> Unit)? = null

    fun setOnSelect(listener: (String) -> Unit) {
        onSelect = listener
    }

    init {
        LayoutInflater.from(env.context).inflate(R.layout.question_option_select_view, this)
    }

    fun setup(options: List<RichContent>) {
        // Clearing first makes repeated calls replace the options rather than append to them.
        flowLayout.removeAllViews()

        val contentStyle = TextProps(
            17.0f,
            17.0f,
            ScreenUtils.screenWidth(env.context),
            Color.WHITE.toLong(),
            ContextCompat.getColor(env.context, R.color.default_background_color))

        for (option in options) {
            val optionView = StyledTextView(env, contentStyle)

            // A fresh cursor and visitor for each option keep each label's spans separate.
            val cursor = NodeCursor()
            val visitor = SpanVisitor(contentStyle, env, optionView, cursor, null, HashMap(), HashMap())

            // An option without formatted content falls back to its raw value, wrapped as a single
            // inline node under a RubyContent so the same visitor can render it.
            if (option.formattedContent.isEmpty()) {
                val defaultRichContent = RubyContent()
                val content = InlineContent()
                content.content = option.value
                defaultRichContent.contentChildren.add(content)
                defaultRichContent.accept(visitor)
            } else {
                for (content in option.formattedContent) {
                    content.accept(visitor)
                }
            }

            optionView.text = visitor.getResult()
            optionView.setBackgroundResource(R.drawable.label_bg)
            optionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f)
            optionView.setPadding(
                context.dip(12.0f),
                context.dip(6.0f),
                context.dip(12.0f),
                context.dip(6.0f)
            )

            optionView.setTextColor(ContextCompat.getColor(env.context, R.color.text_primary_color))

            // The listener receives option.value, not the displayed text.
            optionView.setOnClickListener {
                onSelect?.invoke(option.value)
            }

            val lp = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
            lp.setMargins(10, 0, 10, 0)
            optionView.layoutParams = lp

            flowLayout.addView(optionView)
        }
    }
}

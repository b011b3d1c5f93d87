/*
 * Builds one styled SpannableStringBuilder out of inline content nodes, for a caller to read after
 * visiting. Image nodes take their size from the formula cache or from CSS-like size strings, then
 * load their picture from the cached formula data, from a data URI or from HtmlImageGetter. Ruby
 * content is turned into text runs whose style class names become spans. Inline groups recurse
 * through a child visitor built on copied props. The child shares this visitor's textView, cursor
 * and lookup maps. Some styles change the shared textView itself (top padding, typeface), so they
 * affect every run in that view, not only the run that set them.
 */
package com.ll100.leaf.ui.common.testable

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Base64
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.InlineContent
import com.ll100.leaf.model.InlineGroupNode
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.model.NodeVisitor
import com.ll100.leaf.model.RubyContent
import com.ll100.leaf.model.ImageNode
import com.ll100.leaf.ui.common.widget.DrawableImageSpan
import com.ll100.leaf.ui.common.widget.VerticalAlignImageSpan
import com.ll100.leaf.ui.student_taught.ChildListener
import com.ll100.leaf.utils.ScreenUtils
import com.ll100.leaf.utils.TypefaceCache
import java.io.ByteArrayInputStream
import java.math.BigDecimal
import java.util.regex.Pattern

/**
 * extraStates maps a node's extra value to a state string, where "highlight" adds the highlight
 * class. tokenScores maps a token uid to a score that takes precedence over the token's own
 * accuracy.
 */
open class SpanVisitor(
    private val props: TextProps,
    val env: RenderEnv,
    private val textView: StyledTextView,
    open val context: NodeCursor,
    private val taught: ChildListener?,
    private val extraStates: Map<MediaTiming?, String>,
    private val tokenScores: Map<String?, BigDecimal?>
) : NodeVisitor() {
    /**
     * On the JVM the property getter would also be called getResult and clash with the function
     * below, so the getter is renamed.
     */
    @get:JvmName("resultBuilder")
    val result = SpannableStringBuilder()

    /**
     * Returns the live builder, so anything appended later shows through the same reference.
     */
    fun getResult() = result

    override fun visitImageNode(node: ImageNode) {
        // A node with null content is looked up under the fallback key. When a formula is found,
        // its width, height and verticalAlign overwrite the node's own values before any sizing
        // happens.
        val formula = env.formulaCache.loadFormula(node.content ?: "未知公式")
        formula?.let { data ->
            node.width = data.width
            node.height = data.height
            node.verticalAlign = data.verticalAlign
        }

        val styles = props.classNames + node.style
        // The ratio must be "a:b" with both parts numeric. For example "2:1" gives 2.0, which is
        // used below to fill in a missing width or height.
        val ratios = node.ratio.split(":")
        val ratio = ratios[0].toDouble() / ratios[1].toDouble()

        var verticalAlign = 0.0
        // Captures a leading signed number and an optional unit suffix. For example "-0.5ex" gives
        // -0.5 times exHeight; any unit other than ex or em leaves verticalAlign at 0.
        val sizePattern = Pattern.compile("([-\\d.]+)([\\w%]*)")
        node.verticalAlign?.let { verticalAlignValue ->
            val matcher = sizePattern.matcher(verticalAlignValue)
            if (matcher.find()) {
                val value = matcher.group(1).toDouble()
                val unit = matcher.group(2)
                when (unit) {
                    "ex" -> verticalAlign = value * exHeight
                    "em" -> verticalAlign = value * ScreenUtils.emToPixels(env.context, props.fontSize)
                }
            }
        }

        /**
         * 当公式同时具有 width 和 height 属性，那么公式大小会被这两个参数共同决定，但非根据公式长度进行均匀缩放，因此除了设定 height 还要设定 width 公式长度才能对应。
         * 当公式只有 height 属性时，根据 width 公式长度进行等比例缩放。
         * 当公式只有 width 属性时，根据 height 公式高度进行等比例缩放
         */
        val widthPattern = node.width?.let { sizePattern.matcher(it) }
        // Width accepts em, % and ex; any other suffix, px or none, is taken as raw pixels. A
        // missing or unparsable width becomes 0.0.
        var width = if (widthPattern != null && widthPattern.find()) {
            val value = widthPattern.group(1).toDouble()
            val unit = widthPattern.group(2)
            when (unit) {
                "em" -> value * ScreenUtils.emToPixels(env.context, props.fontSize)
                "%" -> value * ScreenUtils.percentToPixels(env.context)
                "ex" -> value * exHeight
                else -> value
            }
        } else {
            0.0
        }

        val heightPattern = node.height?.let { sizePattern.matcher(it) }
        // Height has no % branch, so "50%" falls into else and becomes 50 raw pixels.
        var height = if (heightPattern != null && heightPattern.find()) {
            val value = heightPattern.group(1).toDouble()
            val unit = heightPattern.group(2)
            when (unit) {
                "em" -> value * ScreenUtils.emToPixels(env.context, props.fontSize)
                "ex" -> value * exHeight
                else -> value
            }
        } else {
            0.0
        }

        // Only one dimension is derived, from the other and the ratio. Example: height 20 with
        // ratio 2 gives width 40; width 40 with height 0 gives height 20.
        if (width == 0.0) {
            width = height * ratio
        } else if (height == 0.0) {
            height = width / ratio
        }
        val widthHeightRatio = width / height

        // An image wider than props.contentWidth is shrunk to fit, keeping its aspect. When
        // punctuation follows, 1.5em is left free for it. Example: contentWidth 600, 900x300, no
        // punctuation gives 600x200, and verticalAlign is scaled by 2/3.
        if (width > props.contentWidth) {
            // The reserved 1.5em keeps following punctuation on the same line as the image.
            val baseCoverageValue = if (context.hasNextPunctuationNode()) {
                props.contentWidth - ScreenUtils.emToPixels(env.context, props.fontSize) * 1.5
            } else {
                props.contentWidth.toDouble()
            }
            height = baseCoverageValue / widthHeightRatio
            verticalAlign *= baseCoverageValue / width
            width = baseCoverageValue
        }
        // Fractional pixels are truncated when the bounds are set.
        val maxWidth = width.toInt()
        val maxHeight = height.toInt()

        // The base64 payload is everything after the first comma of the cached formula data. It is
        // decoded to a bitmap, sized to the computed bounds and appended as an image span. The
        // elvis branch runs only when no formula was found, because this chain always yields a
        // non-null span.
        formula?.let { ruby ->
            Base64.decode(ruby.data.substring(ruby.data.indexOf(",") + 1).toByteArray(), Base64.DEFAULT).let {
                ByteArrayInputStream(it)
            }.let {
                BitmapFactory.decodeStream(it)
            }.let {
                BitmapDrawable(env.context.resources, it)
            }.also {
                it.setBounds(0, 0, maxWidth, maxHeight)
            }.let {
                createImageSpan(node, it, verticalAlign)
            }.also {
                result.append(it)
            }
        } ?: if (node.src.startsWith("data")) {
            // A src starting with "data" is treated as an inline data URI and decoded the same way
            // as cached formula data.
            Base64.decode(node.src.substring(node.src.indexOf(",") + 1).toByteArray(), Base64.DEFAULT).let {
                ByteArrayInputStream(it)
            }.let {
                BitmapFactory.decodeStream(it)
            }.let {
                BitmapDrawable(env.context.resources, it)
            }.also {
                it.setBounds(0, 0, maxWidth, maxHeight)
            }.let {
                createImageSpan(node, it, verticalAlign)
            }.also {
                result.append(it)
            }
        } else {
            // Any other src is loaded through HtmlImageGetter. The tint is taken from the node's
            // danger or muted class, falling back to props.textColor.
            HtmlImageGetter(textView, env, maxWidth, maxHeight).loadImage(node.src, colorForStyle(styles) ?: props.textColor, node.formula).also {
                it.setBounds(0, 0, maxWidth, maxHeight)
            }.let {
                createImageSpan(node, it, verticalAlign)
            }.also {
                result.append(it)
            }
        }
    }

    override fun visitInlineGroupNode(node: InlineGroupNode) {
        // The child renders on a props copy so that the highlight class added below reaches the
        // group's children and not later siblings. Adding it after the child is built still works,
        // because the child holds this same next object.
        val next = props.copy()
        val child = SpanVisitor(
            props = next,
            env = env,
            textView = textView,
            context = context,
            taught = taught,
            extraStates = extraStates,
            tokenScores = tokenScores,
        )
        if (extraStates[node.extra] == "highlight") {
            next.classNames.add("tp-text-highlight")
        }
        node.children.forEach { it.accept(child) }

        val spanelString = child.result
        // A group with an extra value becomes one link span covering all of its children's text.
        node.extra?.let { spanelString.setSpan(TextLinkSpan(it, taught), 0, spanelString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        result.append(spanelString)
    }

    override fun visitRubyContent(node: RubyContent) {
        val spanInlineContentBuilder = SpannableStringBuilder()
        // Each content child becomes its own run. The link span is then laid over the joined runs,
        // so the whole ruby node links as one unit.
        for (contentChild in node.contentChildren) {
            spanInlineContentBuilder.append(
                buildRunSpan(node, contentChild)
            )
        }

        if (node.extra != null) {
            spanInlineContentBuilder.setSpan(TextLinkSpan(node.extra!!, taught), 0, spanInlineContentBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        result.append(spanInlineContentBuilder)
    }

    /**
     * The two-character placeholder "* " is fully covered by the image span, so the text itself
     * never shows.
     */
    fun createImageSpan(node: ImageNode, drawableFromNet: Drawable, verticalAlign: Double): SpannableString {
        // 创建图片称为一个占位符后，求其相对于基线的偏移
        val span = SpannableString("* ")
        // Only nodes that carry a verticalAlign value get the pixel offset; all others use the
        // plain drawable span.
        if (node.verticalAlign != null) {
            span.setSpan(VerticalAlignImageSpan(drawableFromNet, verticalAlign.toFloat()), 0, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            span.setSpan(DrawableImageSpan(drawableFromNet), 0, span.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        return span
    }

    open fun buildRunSpan(parent: RubyContent, contentChild: InlineContent): SpannableString {
        // The run's state is looked up by its parent's extra value, so all runs of one ruby node
        // share one state.
        val resultSegement = extraStates[parent.extra]

        val extraStyle = parent.style + props.classNames
        val styleList = extraStyle.toMutableList()

        if (resultSegement == "highlight") {
            styleList.add("tp-text-highlight")
        }

        val spanElementText = if (styleList.contains("no-right-margin") || styleList.contains("no-sameline-right-margin")) {
            SpannableString(" \u2060${contentChild.content}")
        } else if (styleList.contains("no-left-margin") || styleList.contains("no-sameline-left-margin")) {
            SpannableString("${contentChild.content}\u2060 ")
        } else if (styleList.contains("tp-char")) {
            SpannableString(" \u2060${contentChild.content}\u2060 ")
        } else if (styleList.contains("tp-char-2")) {
            SpannableString(" \u2060 \u2060${contentChild.content}\u2060 \u2060 ")
        } else {
            SpannableString(contentChild.content)
        }

        // Runs marked self-half or half-newline-full get the half-width font feature.
        if (contentChild.width.contains("self-half") || contentChild.width.contains("half-newline-full")) {
            spanElementText.setSpan(FontFeatureHaltSpan(), 0, spanElementText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Ruby sets top padding on the whole TextView, not only this run. For example,
        // props.fontSize 30 gives 15 + 15 = 30px.
        parent.ruby?.let { ruby ->
            textView.setPadding(0, (15f + props.fontSize / 2).toInt(), 0 , 0)
            spanElementText.setSpan(RubySpan(env, ruby, textView), 0, spanElementText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Size classes stack. For example, small and big together give 0.85 × 1.05 ≈ 0.89 of the
        // text size.
        if (styleList.contains("small")) {
            spanElementText.setSpan(RelativeSizeSpan(0.85f), 0, spanElementText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styleList.contains("big")) {
            spanElementText.setSpan(RelativeSizeSpan(1.05f), 0, spanElementText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styleList.contains("bigger")) {
            spanElementText.setSpan(RelativeSizeSpan(1.2f), 0, spanElementText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styleList.contains("biggest")) {
            spanElementText.setSpan(RelativeSizeSpan(1.5f), 0, spanElementText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // The run is colored with the platform red, while colorForStyle uses R.color.color_danger
        // for images.
        if (styleList.contains("tp-text-danger")) {
            spanElementText.setSpan(ForegroundColorSpan(Color.RED), 0, spanElementText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styleList.contains("tp-text-highlight")) {
            val highlightColor = ContextCompat.getColor(env.context, R.color.color_warning)
            spanElementText.setSpan(ForegroundColorSpan(highlightColor), 0, spanElementText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styleList.contains("tp-text-muted")) {
            val grayColor = ContextCompat.getColor(env.context, R.color.text_secondary_color)
            spanElementText.setSpan(ForegroundColorSpan(grayColor), 0, spanElementText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styleList.contains("underline")) {
            spanElementText.setSpan(UnderlineSpan(), 0, spanElementText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Strong switches the typeface of the whole textView, not just this run, so it also
        // affects runs appended before and after.
        if (styleList.contains("strong")) {
            textView.typeface = TypefaceCache.loadTypeface("fonts/Noto-Sans-SC-Medium.otf", env.context)
        }

        if (styleList.contains("emphasis")) {
            spanElementText.setSpan(StyleSpan(Typeface.ITALIC), 0, spanElementText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styleList.contains("tp-zh-em")) {
            spanElementText.setSpan(DotUnderlineSpan(env), 0, spanElementText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Each heading scale is multiplied by props.baseFontSize / props.fontSize.
        if (styleList.contains("tp-text-size-h1")) {
            // Example: with baseFontSize 16 and fontSize 20, every heading scale is multiplied by
            // 0.8. The heading size then follows the base size rather than the current fontSize.
            spanElementText.setSpan(RelativeSizeSpan(SpannableRenderer.headingScale1() * props.baseFontSize / props.fontSize), 0, spanElementText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styleList.contains("tp-text-size-h2")) {
            spanElementText.setSpan(RelativeSizeSpan(SpannableRenderer.headingScale2() * props.baseFontSize / props.fontSize), 0, spanElementText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styleList.contains("tp-text-size-h3")) {
            spanElementText.setSpan(RelativeSizeSpan(SpannableRenderer.headingScale3() * props.baseFontSize / props.fontSize), 0, spanElementText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styleList.contains("tp-text-size-h4")) {
            spanElementText.setSpan(RelativeSizeSpan(SpannableRenderer.headingScale4() * props.baseFontSize / props.fontSize), 0, spanElementText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styleList.contains("tp-text-size-h5")) {
            spanElementText.setSpan(RelativeSizeSpan(SpannableRenderer.headingScale5() * props.baseFontSize / props.fontSize), 0, spanElementText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        if (styleList.contains("tp-text-size-h6")) {
            spanElementText.setSpan(RelativeSizeSpan(SpannableRenderer.headingScale6() * props.baseFontSize / props.fontSize), 0, spanElementText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        // Accuracy below 0.6 underlines the run in the bad color, below 0.7 in the warning color,
        // and 0.7 or above adds nothing. For example, 0.65 gets the warning underline.
        val accuracy = tokenScores[contentChild.token?.uid] ?: contentChild.token?.accuracy
        accuracy?.let { _accuracy ->
            if (_accuracy.toDouble() < 0.6) {
                spanElementText.toString().also {
                    spanElementText.setSpan(
                        UnderlineStyleSpan(ContextCompat.getColor(env.context, R.color.paper_bad)),
                        it.indexOf(contentChild.content.trim().toString()),
                        it.indexOf(contentChild.content.trim().toString()) + contentChild.content.trim().toString().length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            } else if (_accuracy.toDouble() < 0.7) {
                spanElementText.toString().also {
                    spanElementText.setSpan(
                        UnderlineStyleSpan(ContextCompat.getColor(env.context, R.color.paper_warning)),
                        it.indexOf(contentChild.content.trim().toString()),
                        it.indexOf(contentChild.content.trim().toString()) + contentChild.content.trim().toString().length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        }

        return spanElementText
    }

    /**
     * Danger is checked before muted, so a style list with both returns the danger color. Null
     * lets the caller fall back to props.textColor.
     */
    fun colorForStyle(style: List<String>): Int? {
        return when {
            style.contains("tp-text-danger") -> ContextCompat.getColor(env.context, R.color.color_danger)
            style.contains("tp-text-muted") -> ContextCompat.getColor(env.context, R.color.text_secondary_color)
            else -> null
        }
    }

    /**
     * Recomputed on every read by measuring the bounds of "x" at the current font size. The result
     * is that glyph's pixel height, the unit behind "ex" values.
     */
    val exHeight: Double get() {
        val paint = TextPaint()
        val textSize = ScreenUtils.textSize(env.context, props.fontSize)
        paint.textSize = textSize

        val textBounds = Rect()
        paint.getTextBounds("x", 0, 1, textBounds)
        return textBounds.height().toDouble()
    }
}

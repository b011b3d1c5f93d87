/*
 * The text view is the first child, and one AnswerInputView per blank is laid over it as a further
 * child, placed from the text's Layout. setContent stores the text and a map from input-group
 * index to cursor, refresh places the answers after the next layout pass, and inputGroup lets
 * callers look up a group's cursor.
 */
package com.ll100.leaf.ui.common.testable

import android.widget.RelativeLayout
import com.ll100.leaf.model.QuestionType

/**
 * One paragraph of a question: its text, with the answer of each blank shown over the blank's
 * place in the text.
 */
class RowRenderer(
    private val env: RenderEnv,
    private val props: QuestionProps,
    nodeContext: NodeContext,
    listener: SummaryBinder?
) : RelativeLayout(env.context) {
    val textView = StyledTextView(env, props)
    private var spanStates: Map<Int, InputGroupCursor> = emptyMap()

    init {
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun setContent(result: CharSequence, spanStates: Map<Int, InputGroupCursor>) {
        textView.text = result
        this.spanStates = spanStates
        refresh()
    }

    fun inputGroup(groupIndex: Int): InputGroupCursor? = spanStates[groupIndex]

    /**
     * Places the answers once the text is laid out, replacing those placed before.
     */
    fun refresh() {
        textView.post { placeAnswers() }
    }

    private fun placeAnswers() {
        // Child 0 is always the text view, so trimming down to one child drops only the answer
        // views placed by an earlier call.
        while (childCount > 1) {
            removeViewAt(childCount - 1)
        }
        // Before the first layout pass there is no Layout and no answers are placed; posting from
        // refresh gives the layout a chance to exist first.
        val layout = textView.layout ?: return
        for ((groupIndex, cursor) in spanStates) {
            val input = props.question.inputs.getOrNull(groupIndex) ?: continue
            val answer = props.audioSource?.create(input.id)?.answerText ?: continue
            for ((inputIndex, blank) in cursor.inputMapping) {
                val (offset, width) = blank
                // For char questions each blank shows one character: with the answer "abc", input
                // index 1 shows "b", and an index past the end shows nothing.
                val text = if (props.question.type == QuestionType.char) answer.getOrNull(inputIndex)?.toString() else answer
                val line = layout.getLineForOffset(offset)
                // Each answer view takes the blank's width and its line's height, shifted by the
                // text view's padding.
                val params = LayoutParams(width, layout.getLineBottom(line) - layout.getLineTop(line))
                params.leftMargin = textView.paddingLeft + layout.getPrimaryHorizontal(offset).toInt()
                params.topMargin = textView.paddingTop + layout.getLineTop(line)
                addView(AnswerInputView(context).apply { setAnswer(text) }, params)
            }
        }
    }
}

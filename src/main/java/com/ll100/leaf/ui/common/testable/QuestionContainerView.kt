package com.ll100.leaf.ui.common.testable

import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.AnswerInput2
import com.ll100.leaf.model.ContentNode2

/**
 * A question's content (or its solution), paragraph by paragraph, with the answers in its blanks.
 * Events from the page: an input taking the focus opens its answer panel through the binder, a
 * saved answer redraws the blanks, an entry id marks the entry being played.
 */
class QuestionContainerView(renderable: RenderEnv, context: SummaryBinder?) : LinearLayout(renderable.context) {
    val env = renderable
    private val binder = context
    lateinit var props: QuestionProps
    private var entryId: Long? = null
    private val rows = mutableListOf<RowRenderer>()

    init {
        orientation = VERTICAL
    }

    fun bind(props: QuestionProps, entryId: Long?) {
        this.props = props
        this.entryId = entryId
        render(props.question.formattedContent)
    }

    /**
     * Shows the question's solution instead of its content.
     */
    fun bindProps(props: QuestionProps) {
        this.props = props
        render(props.question.formattedSolution.orEmpty())
    }

    private fun render(nodes: List<ContentNode2>) {
        removeAllViews()
        rows.clear()
        val visitor = LayoutVisitor(props, env, NodeContext(), binder)
        nodes.forEach { it.accept(visitor) }
        visitor.views.forEach {
            addView(it)
            if (it is RowRenderer) rows.add(it)
        }
    }

    fun onEvent(event: PageMarker) {
        when (event) {
            is InputFocusEvent -> openInput(event.input)
            is NextInputEvent -> openInput(event.input)
            is InputAnsweredEvent -> refresh()
            is LongKey -> setBackgroundColor(if (event.value == entryId) ContextCompat.getColor(context, R.color.callout_background_color) else 0)
        }
    }

    /**
     * The blanks of the input are those of its input group (groups are numbered like the inputs).
     */
    private fun openInput(input: AnswerInput2) {
        val groupIndex = props.question.inputs.indexOf(input)
        if (groupIndex < 0) return
        val cursor = rows.mapNotNull { it.inputGroup(groupIndex) }.firstOrNull() ?: return
        binder?.setSummary(input, cursor.inputGroupElement.children)
    }

    // The names other screens call these by.
    fun render(props: QuestionProps, entryId: Long?) = bind(props, entryId)

    fun renderSolution(props: QuestionProps) = bindProps(props)

    fun handleEvent(event: PageMarker) = onEvent(event)

    fun refresh() {
        rows.forEach { it.refresh() }
    }

    fun release() {
        removeAllViews()
        rows.clear()
    }
}

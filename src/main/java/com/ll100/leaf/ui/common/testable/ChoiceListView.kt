/*
 * Shows a question's options as a vertical list of OptionView rows tied to the question's first
 * answer input, and pre-selects the option that matches the stored answer text. itemViews maps
 * each option value to its row. When a row is tapped, every row is cleared, the tapped row is
 * marked and its value goes out through onUserInput. A tap is refused with an alert if the
 * question takes attachments and none exist. dispatchEvent passes a PageMarker to each OptionView
 * child.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout

class ChoiceListView(val env: RenderEnv) : LinearLayout(env.context) {

    var itemViews: MutableMap<String, OptionView> = HashMap()

    init {
        this.orientation = LinearLayout.VERTICAL
    }

    /**
     * Only children that are OptionView get the event; any other child is skipped.
     */
    fun dispatchEvent(event: PageMarker) {
        (0 until this.childCount).forEach {
            val childView = getChildAt(it)
            if (childView is OptionView) {
                childView.handleEvent(event)
            }
        }
    }

    fun bindProps(props: QuestionProps) {
        val question = props.question
        val answerInputs = question.inputs
        val questionOptions = question.options

        // Only the first input is used, so question.inputs must be non-empty or this index throws.
        val inputId = answerInputs[0].id

        // With no audioSource, answerInputChoice is null and no option starts out selected.
        val audioPenTrace = props.audioSource?.create(inputId)
        val answerInputChoice = audioPenTrace?.answerText

        for (questionOption in questionOptions) {
            val optionView = OptionView(env)

            optionView.bind(questionOption, props)
            // Options that share a value keep only the last row under that key.
            itemViews[questionOption.value] = optionView

            if (questionOption.value == answerInputChoice) {
                optionView.markSelected()
            }
            this.addView(optionView)

            // Click listeners are attached only when isActive is false; in the active state this
            // method sets none.
            if (!props.isActive) {
                optionView.setOnClickListener(object : OnClickListener {
                    override fun onClick(v: View) {
                        // The trace is fetched again on each tap, so the attachment check sees the
                        // state at click time and not at bind time.
                        val audioPenTrace = props.audioSource?.create(inputId)
                        // Attachments must be uploaded before an option can be chosen
                        if ((audioPenTrace?.attachments.isNullOrEmpty()) && question.maxAttachmentsCount > 0) {
                            // Non-cancelable alert whose only button just dismisses it; the
                            // selection stays unchanged.
                            AlertDialog.Builder(context).let {
                                it.setCancelable(false)
                                it.setMessage("请先上传附件")
                                it.setPositiveButton("确定") { _, _ -> }
                                it.show()
                            }

                        } else {
                            // Clearing every row before marking the tapped one keeps a single
                            // selection.
                            itemViews.forEach { (_, item) -> item.markUnselected() }
                            optionView.markSelected()
                            optionView.onUserInput?.invoke(answerInputs[0], questionOption.value)
                        }
                    }
                })
            }
        }
    }
}

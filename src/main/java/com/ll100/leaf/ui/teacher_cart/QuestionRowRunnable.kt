/*
 * Builds the views for one question inside a cart row when run from the layout's message queue,
 * after the layout has a measured width. It finds the question's detail, loads its correct inputs
 * into an InputAnswerStore used as the audio source, and binds a QuestionContainerView. It then
 * appends a solution view when one exists, and a choice list or a text area depending on the
 * question type.
 */
package com.ll100.leaf.ui.teacher_cart

import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionDetail2
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.ui.common.testable.ChoiceListView
import com.ll100.leaf.ui.common.testable.InputAnswerStore
import com.ll100.leaf.ui.common.testable.PaperContext
import com.ll100.leaf.ui.common.testable.QuestionContainerView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.TextAreaView

class QuestionRowRunnable(
    private val question: Question,
    private val index: Int,
    private val adapter: CartAddAdapter,
    private val layout: LinearLayout,
    private val questionDetails: MutableList<QuestionDetail2>,
    private val questions: List<Question>
) : Runnable {

    override fun run() {
        val layoutWidth = layout.measuredWidth
        val questionView = QuestionContainerView(RenderEnv(adapter.userBaseActivity, adapter.userBaseActivity.store), null)

        questionView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        val paperContext = PaperContext(adapter.adapterContext)
        val answerStore = InputAnswerStore()

        paperContext.subjectCode = adapter.schoolbook.subjectCode

        // The !! throws if questionDetails has no entry for this question, so every question needs
        // a matching detail.
        val detail = questionDetails.find { it.questionId == question.id }!!
        answerStore.indexAnswers(detail.correctInputs.map { AnswerInput(it, true) })

        // Numbers show only when the row holds several questions: index 0 of 3 shows "1", while a
        // single question shows none.
        val questionNumber = if (questions.size > 1) (index.plus(1)).toString() else null
        // The width is the measured layout width less 20, e.g. 700 becomes 680.
        val props = QuestionProps(
            17f,
            17f,
            layoutWidth - 20,
            question,
            questionNumber,
            question.id,
            ContextCompat.getColor(adapter.adapterContext, R.color.text_primary_color),
            false,
            false
        )
        props.active = true
        props.audioSource = answerStore
        questionView.bind(props, null)
        layout.addView(questionView)

        if (question.formattedSolution != null) {
            adapter.buildSolutionView(props, layout)
        }

        if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
            val choiceList = ChoiceListView(RenderEnv(adapter.userBaseActivity, adapter.userBaseActivity.store))
            choiceList.bindProps(props)
            layout.addView(choiceList)
        }

        if (question.type == QuestionType.textarea) {
            val answerLayout = TextAreaView(adapter.adapterContext, props)
            answerLayout.render()
            // Turning off focus in touch mode keeps touches from focusing the text area, so it is
            // not typed into here.
            answerLayout.textArea.isFocusableInTouchMode = false
            layout.addView(answerLayout)
        }
    }

}

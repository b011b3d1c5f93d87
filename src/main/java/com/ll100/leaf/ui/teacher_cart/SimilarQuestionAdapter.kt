/*
 * Lists questions similar to a replaced question and renders each one read-only with its correct
 * inputs. Tapping a row's icon either adds the question to the session cart or swaps it in for
 * replacedQuestionId. The cart is a map from subjectId to a list of question ids kept in
 * activity.session.cartQuestionIds. After the map is rewritten, two EventBus events are posted and
 * the activity finishes.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionDetail
import com.ll100.leaf.model.QuestionDetail2
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.testable.ChoiceListView
import com.ll100.leaf.ui.common.testable.InputAnswerStore
import com.ll100.leaf.ui.common.testable.QuestionContainerView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.TextAreaView

import org.greenrobot.eventbus.EventBus

/**
 * questionBoxes is kept to number the rows, and schoolbook supplies the subject key for the cart
 * map.
 */
class SimilarQuestionAdapter(private val questionBoxes: List<QuestionDetail>, val activity: CartSimilarActivity,
                             val replacedQuestionId: Long, val schoolbook: Schoolbook)
    : BaseQuickAdapter<QuestionDetail, BaseViewHolder>(R.layout.similar_recycle_item, questionBoxes) {

    override fun convert(holder: BaseViewHolder, questionBox: QuestionDetail) {
        holder.itemView.let { it ->
            val question = questionBox.question
            // The number comes from the first equal entry in questionBoxes, so index 0 shows as
            // 第1题.
            val itemIndex = this.questionBoxes.indexOf(questionBox)
            val title = it.findViewById<TextView>(R.id.cart_amount_text)
            title.text = "第${itemIndex + 1}题"
            val contentLayout = it.findViewById<LinearLayout>(R.id.content_layout)
            renderQuestion(contentLayout, question, questionBox.interpretation.questionDetails)
            it.findViewById<ImageView>(R.id.errorbag_selected_icon).setOnClickListener {
                AlertDialog.Builder(activity).setTitle("请选择操作")
                        .setItems(arrayOf("加入组题袋", "替换原题")) { _, viewId ->
                            val subjectId = schoolbook.subjectId
                            // A missing map, or a missing list for this subject, starts empty, so
                            // the first pick for a subject creates both.
                            var slimQuestionsGroup = activity.session.cartQuestionIds.get()
                            if (slimQuestionsGroup == null) {
                                slimQuestionsGroup = hashMapOf()
                            }
                            var slimQuestions = slimQuestionsGroup[subjectId]
                            if (slimQuestions == null) {
                                slimQuestions = ArrayList()
                            }
                            // 0: add to the cart, otherwise replace the original question
                            if (viewId == 0) {
                                // The id is appended without a presence check; picking the same
                                // question again appends it again.
                                slimQuestions.add(question.id)
                            } else {
                                // If replacedQuestionId is absent, remove does nothing and the new
                                // id is still appended: replacing 9 with 12 in [5, 7] gives [5, 7,
                                // 12], while replacing 7 gives [5, 12].
                                slimQuestions.remove(replacedQuestionId)
                                slimQuestions.add(question.id)
                            }

                            // The stored value is cleared, and then the whole map, with this
                            // subject's list put back, is set again.
                            activity.session.cartQuestionIds.delete()
                            slimQuestionsGroup.let {
                                it[subjectId] = slimQuestions
                                activity.session.cartQuestionIds.set(it)
                            }
                            // Both events are posted before finish so listeners can update the
                            // cart views.
                            EventBus.getDefault().post(QuestionRemovedEvent())
                            EventBus.getDefault().post(CartUpdatedEvent())
                            activity.finish()
                        }.show()
            }
        }
    }

    fun renderQuestion(contentLayout: LinearLayout, question: Question, questionDetails: List<QuestionDetail2>) {
        contentLayout?.let { contentLayout ->
            contentLayout.removeAllViews()
            // The work is deferred until after layout so measuredWidth holds the real width, which
            // becomes the question width in QuestionProps.
            contentLayout.post {
                val contentLayoutWidth = contentLayout.measuredWidth
                val renderEnv = RenderEnv(activity, activity.store)
                val questionViewContainer = QuestionContainerView(renderEnv, null)
                questionViewContainer.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val inputAnswerStore = InputAnswerStore()
                // The !! throws if the interpretation has no detail for this question's id.
                val questionDetail = questionDetails.find { it.questionId == question.id }!!
                // The question's correct inputs are indexed into the store, each flagged true, and
                // the store is then set as props.audioSource.
                inputAnswerStore.indexAnswers(questionDetail.correctInputs.map { AnswerInput(it, true) })
                val props = QuestionProps(17f, 17f, contentLayoutWidth, question, null, question.id,
                        ContextCompat.getColor(mContext, R.color.text_primary_color), false, false)
                props.active = true
                props.audioSource = inputAnswerStore
                questionViewContainer.bind(props, null)
                contentLayout.addView(questionViewContainer)
                // Select and boolean questions also get a choice list bound to the same props.
                if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                    val choiceList = ChoiceListView(RenderEnv(activity, activity.store))
                    choiceList.bindProps(props)
                    contentLayout.addView(choiceList)
                }
                if (question.type == QuestionType.textarea) {
                    val textView = TextAreaView(mContext, props)

                    textView.render()
                    // With touch focus turned off, the text area is shown but cannot be edited
                    // here.
                    textView.textArea.isFocusableInTouchMode = false
                    contentLayout.addView(textView)
                }
            }
        }
    }
}

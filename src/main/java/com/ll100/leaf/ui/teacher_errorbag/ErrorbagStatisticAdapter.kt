/*
 * Shows one card per wrong-answer statistic in a teacher's error bag, with wrong rates, a rendered
 * question, a cart toggle, a detail button and a remove menu. convert binds each row,
 * renderContent builds the question views after the container has a width, and a layout listener
 * caps the card's content height. Cart state is kept in the session as a map from schoolbookId to
 * question ids; each toggle reads it, merges it into the adapter's own id set, then writes the
 * whole map back. Removal goes through a popup menu, then a confirm dialog, then removeRecord's
 * delete request, and the row leaves the list only when that request succeeds.
 */
package com.ll100.leaf.ui.teacher_errorbag

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat

import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.DeleteQuestionStatRecordRequest
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.QuestionStatistic
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.ui.common.testable.ChoiceListView
import com.ll100.leaf.ui.common.testable.InputAnswerStore
import com.ll100.leaf.ui.common.testable.QuestionContainerView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.TextAreaView
import com.ll100.leaf.ui.teacher_cart.QuestionRemovedEvent
import com.ll100.leaf.utils.ScreenUtils

import org.greenrobot.eventbus.EventBus

import java.math.BigDecimal
import com.chad.library.adapter.base.BaseQuickAdapter
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The cart is stored per subject in the session: schoolbookId is the subject id it is keyed by.
 */
class ErrorbagStatisticAdapter(val statistics: MutableList<QuestionStatistic>, val userBaseActivity: BaseActivity3, val schoolbookId: Long) :
BaseQuickAdapter<QuestionStatistic, StatisticViewHolder>(R.layout.teacher_statistic, statistics) {
    /**
     * Cart ids gathered across clicks on any row; each click merges in the session's list first,
     * and being a set it absorbs duplicates.
     */
    val selectedQuestionIds = HashSet<Long>()

    /**
     * Handles the popup from showMoreMenu; the chosen record is held here so the confirm button
     * knows which one to delete.
     */
    class RemoveMenuListener(private val adapter: ErrorbagStatisticAdapter, private val statRecord: QuestionStatistic) : PopupMenu.OnMenuItemClickListener {
        // Does nothing on click, so the cancel button only closes the dialog.
        class CancelDialogListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
            }

            companion object {
                /**
                 * One shared instance is enough because the listener holds no state.
                 */
                val instance = CancelDialogListener()
            }
        }

        class ConfirmRemoveListener(val removeListener: RemoveMenuListener) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // The record is deleted only after the user confirms.
                removeListener.adapter.removeRecord(removeListener.statRecord)
            }
        }

        override fun onMenuItemClick(item: MenuItem?): Boolean {
            when (item?.itemId) {
                R.id.remove -> {
                    val alertDialog = AlertDialog.Builder(adapter.userBaseActivity)
                    // Not cancelable, so the user has to pick one of the two buttons.
                    alertDialog.setCancelable(false)
                    alertDialog.setMessage("是否将该题移出错题袋")
                    alertDialog.setPositiveButton("确定", ConfirmRemoveListener(this))
                    alertDialog.setNegativeButton("取消", CancelDialogListener.instance)
                    alertDialog.show()
                }
            }
            // Returns true for every item, so each menu click counts as handled, including any id
            // other than remove.
            return true
        }
    }

    fun bindDetailButton(holder: StatisticViewHolder, statRecord: QuestionStatistic) {
        val buttonLayout =
            holder.itemView.findViewById<RelativeLayout>(R.id.suite_button_layout)
        val detailButton =
            holder.itemView.findViewById<TextView>(R.id.suite_button)
        detailButton.text = "查看详情"
        buttonLayout.visibility = View.VISIBLE
        // The click is bound to the surrounding layout rather than the text view, so the whole
        // button area opens the dialog.
        buttonLayout.setOnClickListener {
            TeacherErrorDialog(userBaseActivity).showStatistic(statRecord)
        }
    }

    fun showMoreMenu(view: View, statRecord: QuestionStatistic) {
        val popup = PopupMenu(mContext, view)
        popup.getMenuInflater().inflate(R.menu.errorbag_remove_event, popup.getMenu())
        popup.show()
        // Setting the listener after show still works, since no item can be clicked before this
        // line runs.
        popup.setOnMenuItemClickListener(RemoveMenuListener(this, statRecord))
    }

    override fun convert(holder: StatisticViewHolder, item: QuestionStatistic) {
        val question = item.question
        val questionId = item.question.id

        var layoutView = holder.itemView
        val statCategory = layoutView.findViewById<TextView>(R.id.category)
        statCategory.text = item.question.category.name

        val wrongPercent = layoutView.findViewById<TextView>(R.id.wrong_percent)
        // Both rates are rounded half up to one decimal, so 33.35 shows as 33.4 and 12.34 as 12.3.
        wrongPercent.text = "错率: " + item.clazzWrongPercent.setScale(1, BigDecimal.ROUND_HALF_UP) + "% / 学校错率: " + item.schoolQuestionStatistic.schoolWrongPercent.setScale(1, BigDecimal.ROUND_HALF_UP) + "%"

        val contentLayout =
            layoutView.findViewById<LinearLayout>(R.id.content)
        // Recycled rows keep the views from their last item, so the old question views must be
        // cleared before renderContent adds new ones.
        contentLayout.removeAllViews()

        val cartIcon = layoutView.findViewById<ImageView>(R.id.errorbag_selected_icon)
        // A missing map is treated as an empty one, so a new session shows every icon as not in
        // the cart.
        val savedQuestionIds = userBaseActivity.session.cartQuestionIds.get() ?: hashMapOf<Long, ArrayList<Long>>()

        // This local list shadows the field and sets only the first icon state; the click handler
        // works on the field instead.
        val selectedQuestionIds = savedQuestionIds[schoolbookId] ?: arrayListOf<Long>()

        updateCartIcon(selectedQuestionIds, questionId, cartIcon)

        cartIcon.setOnClickListener {
            val savedQuestionIds = userBaseActivity.session.cartQuestionIds.get() ?: hashMapOf<Long, ArrayList<Long>>()
            // Pulls in the ids saved in the session so the toggle starts from both the stored cart
            // and earlier clicks.
            savedQuestionIds[schoolbookId]?.let { it1 -> this.selectedQuestionIds.addAll(it1) }

            if (this.selectedQuestionIds.contains(questionId)) {
                /** Remove from cart **/
                this.selectedQuestionIds.remove(questionId)
            } else {
                /** Add to cart **/
                var suiteQuestionsId = statistics.filter { it.question.suiteId == question.suiteId && question.suiteId != null }.map { it.question.id }
                // Removal above takes out only the clicked id, while adding can bring in a whole
                // suite.
                if (suiteQuestionsId.isEmpty()) this.selectedQuestionIds.add(questionId) else this.selectedQuestionIds.addAll(suiteQuestionsId)
            }

            userBaseActivity.session.cartQuestionIds.delete()
            // The set is copied into an ArrayList because the session map stores its values as
            // ArrayList.
            val ids = ArrayList(this.selectedQuestionIds)
            savedQuestionIds[schoolbookId] = ids
            userBaseActivity.session.cartQuestionIds.delete()
            userBaseActivity.session.cartQuestionIds.set(savedQuestionIds)
            updateCartIcon(ids, questionId, cartIcon)
            // Rebinds every row so the icons of suite siblings added along with this one update as
            // well.
            notifyDataSetChanged()
            EventBus.getDefault().post(QuestionRemovedEvent())
        }

        val eventIcon = layoutView.findViewById<ImageView>(R.id.errorbag_more_event)
        eventIcon.setOnClickListener { v: View -> showMoreMenu(v, item) }


        renderContent(contentLayout, item)
        bindDetailButton(holder, item)

        //动态修改contentLayout大小， card 只能高出 150dp
        holder.itemView.post{
            contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The limit is 150dp turned into pixels, e.g. 300px at a density of 2.
                    val maxHeight = ScreenUtils.dpToPx(userBaseActivity, 150F)
                    if (contentLayout.height > maxHeight) {
                        contentLayout.layoutParams.height = maxHeight
                    } else {
                        // Resetting to wrap content is needed because a recycled view may still
                        // carry the capped height of an earlier, taller item.
                        contentLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    }
                    // Removing itself makes the check run once per bind, so later layout passes
                    // don't clamp again.
                    contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                }
            })
        }
    }

    fun removeRecord(statRecord: QuestionStatistic) {
        userBaseActivity.showProgress("正在移除")
        userBaseActivity.executeRequest(
            DeleteQuestionStatRecordRequest().apply {
                initRequest()
                this.setStatRecord(statRecord)
            }
        )
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { userBaseActivity.dismissCurrentDialog() }
            .subscribe(
                { res ->
                    notifyItemRemoved(statistics.indexOf(statRecord))
                    this.data.remove(statRecord)
                    notifyDataSetChanged()
                    // Success and failure both run after doFinally has dismissed the progress
                    // dialog; errors are only shown in an alert, and the row stays.
                    notifyItemRangeChanged(0, statistics.size - 1)
                }, { err -> userBaseActivity.alertError(err) }
            )
    }

    fun renderContent(contentLayout: LinearLayout, item: QuestionStatistic) {
        // Runs after layout so measuredWidth holds the container's real width, which QuestionProps
        // uses to lay out the question.
        contentLayout.post {
            val layoutWidth = contentLayout.measuredWidth

            val view = QuestionContainerView(RenderEnv(userBaseActivity, userBaseActivity.store), null)
            view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

            val question = item.question
            val answerStore = InputAnswerStore()
            // Each correct input is indexed with true, so the question is drawn from its correct
            // answers.
            answerStore.indexAnswers(item.questionDetails.correctInputs.map { AnswerInput(it, true) })

            val props = QuestionProps(17f, 17f, layoutWidth, question, null, item.question.id, ContextCompat.getColor(mContext, R.color.text_primary_color), false, false)
            props.active = true
            props.audioSource = answerStore
            view.bind(props, null)

            contentLayout.addView(view)
            view.refresh()

            // Select and boolean questions also get their choice list, built from the same props.
            if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                val choiceView = ChoiceListView(RenderEnv(userBaseActivity, userBaseActivity.store))
                choiceView.bindProps(props)
                contentLayout.addView(choiceView)
            }

            if (question.type == QuestionType.textarea) {
                val textAreaView = TextAreaView(mContext, props)
                textAreaView.render()
                // Keeps the text area from taking focus on touch, so the answer is shown but can't
                // be edited; question types other than these three get only the container view.
                textAreaView.textArea.isFocusableInTouchMode = false
                contentLayout.addView(textAreaView)
            }
        }
    }

    fun updateCartIcon(arrayList: List<Long>, questionId: Long, cartHolder: ImageView) {
        // Shows the confirmed icon only when the id is in the given list, and the plain add icon
        // otherwise.
        if (arrayList.contains(questionId)) {
            cartHolder.setImageResource(R.drawable.ic_cart_add_confirmed)
        } else {
            cartHolder.setImageResource(R.drawable.ic_cart_add)
        }
    }
}

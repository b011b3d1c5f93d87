/*
 * Binds each cart question box into a draggable list row: convert renders the question, its
 * optional suite text and audio, a more-options menu and an expand toggle for tall content. A
 * row's audio uses an AudioPlayer created during bind and stored on the holder, and that player is
 * stopped when the row is recycled. Removal runs from the menu through a confirmation dialog back
 * to removeQuestionBox. That method updates the session's per-subject id map, the list, the total
 * count label, and posts a QuestionRemovedEvent. Content rendering waits for a layout pass via
 * post, so measured widths are known.
 */
package com.ll100.leaf.ui.teacher_cart

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.chad.library.adapter.base.BaseItemDraggableAdapter
import com.ll100.bang_speak.R
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionDetail
import com.ll100.leaf.model.QuestionDetail2
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.ui.common.testable.ChoiceListView
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.InputAnswerStore
import com.ll100.leaf.ui.common.testable.PaperContext
import com.ll100.leaf.ui.common.testable.QuestionContainerView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderListView
import com.ll100.leaf.ui.common.testable.TextAreaView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.PlayState
import io.reactivex.functions.Consumer
import org.greenrobot.eventbus.EventBus

class CartQuestionBoxAdapter(var questionBoxes: MutableList<QuestionDetail>, val activity: CartQuestionListActivity, val schoolbook: Schoolbook?) :
    BaseItemDraggableAdapter<QuestionDetail, AudioPlayerHolder>(R.layout.cart_question_box_item, questionBoxes) {

    /**
     * Layout position of the single row drawn expanded, or -1 when none is; convert compares each
     * row's position against it.
     */
    var expandedPosition: Int = -1

    override fun convert(holder: AudioPlayerHolder, questionBox: QuestionDetail) {
        val question = questionBox.question
        val itemPosition = holder.layoutPosition
        // Rows are labelled from one, so position 0 shows 第1题; because the label depends on
        // position, a removal refreshes the whole list.
        holder.itemView.findViewById<TextView>(R.id.cart_question_box_index).text = "第${itemPosition + 1}题"

        renderQuestionContent(holder.itemView.findViewById(R.id.content_layout), question, questionBox.interpretation.questionDetails)

        // The position handed to the menu is read when the icon is tapped, not at bind time.
        holder.itemView.findViewById<ImageView>(R.id.more_event).setOnClickListener { showMoreMenu(it, questionBox, holder.layoutPosition) }

        bindSuite(questionBox.suite, question, holder)

        val isExpanded = itemPosition == expandedPosition
        val expandLayout = holder.itemView.findViewById<LinearLayout>(R.id.expand_layout)
        val expandText = holder.itemView.findViewById<TextView>(R.id.expand_text)
        val expandImage = holder.itemView.findViewById<ImageView>(R.id.expand_image)
        val contentLayout = holder.itemView.findViewById<LinearLayout>(R.id.container)

        expandLayout.setOnClickListener {
            // The position is read at tap time, so a box moved by dragging still updates its own row.
            val currentPosition = holder.layoutPosition
            // Tapping the already expanded row stores -1 and collapses it; tapping any other row
            // makes that row the expanded one.
            expandedPosition = if (currentPosition == expandedPosition) {
                -1
            } else {
                currentPosition
            }
            notifyItemChanged(currentPosition)
        }

        // The listener applies the collapsed or expanded height after the next layout pass, once
        // the content's real height is known.
        contentLayout.viewTreeObserver.addOnGlobalLayoutListener(ExpandLayoutListener(this, contentLayout, expandLayout, isExpanded, expandText, expandImage))


    }

    public override fun onViewRecycled(holder: AudioPlayerHolder) {
        super.onViewRecycled(holder)
        // Stops this row's player and clears its progress, so audio does not carry on into a
        // reused view.
        releaseAudio(holder)
    }

    /**
     * Creates a fresh player for the row and keeps both it and the panel on the holder, where
     * releaseAudio finds them later.
     */
    private fun setupAudioPanel(audioPanel: AudioControlPanelView, suite: Suite, holder: AudioPlayerHolder) {
        val paperContext = PaperContext(mContext)
        val audioPlayer = AudioPlayer()
        paperContext.audioPlayer = audioPlayer
        holder.player = audioPlayer
        holder.audioControlPanelView = audioPanel
        audioPanel.isVisible = true
        // Requires a non-null schoolbook; a null one throws here.
        paperContext.subjectCode = schoolbook?.subjectCode!!
        updatePlayState(audioPanel, audioPlayer.state)
        // The progress bar continues from the current time only when the player is already playing
        // or paused; otherwise it starts from zero.
        if (arrayListOf(PlayState.PLAYING, PlayState.PAUSED).contains(audioPlayer.state)) {
            val currentPlaybackTime = audioPlayer.currentTime()
            // The suite's mediaDuration takes precedence over the player's reported duration as
            // the bar's total.
            audioPanel.updateProgress(currentPlaybackTime, suite.mediaDuration?.toDouble() ?: audioPlayer.duration())
        } else {
            audioPanel.resetProgress()
        }
        bindAudioPlayer(audioPanel, audioPlayer, suite)
        audioPanel.bindAudioSuite(suite, paperContext, RenderEnv(activity, activity.store));
    }

    /**
     * Progress ticks go to PlaybackProgressListener, which can also cut playback short at the
     * suite's duration. End events update the panel, and errors go to the activity's alert.
     */
    fun bindAudioPlayer(audioControlPanelView: AudioControlPanelView, player: AudioPlayer, suite: Suite) {
        val duration = suite.mediaDuration?.toDouble() ?: player.duration()

        AudioPlayerEvents.timeUpdates(player).subscribe(PlaybackProgressListener(audioControlPanelView, duration, suite.mediaDuration, player))
        AudioPlayerEvents.endedEvents(player).subscribe(Consumer { updatePlayState(audioControlPanelView, it) }, Consumer { activity.alertError(it) })
    }

    /**
     * States other than playing, paused or ended leave the panel as it is.
     */
    fun updatePlayState(audioControlPanelView: AudioControlPanelView, event: PlayState) {
        if (event == PlayState.PLAYING) {
            audioControlPanelView.showPlayingState()
        } else if (event == PlayState.PAUSED) {
            audioControlPanelView.showPausedState()
        } else if (event == PlayState.ENDED) {
            audioControlPanelView.renderIdle()
        }
    }

    /**
     * Three cases: with no suite, the suite area is cleared and audio hidden; a suite without a
     * media URL renders its text with audio hidden; a suite with a URL also gets a player.
     */
    fun bindSuite(suite: Suite?, question: Question, holder: AudioPlayerHolder) {
        val audioLayout = holder.itemView.findViewById<AudioControlPanelView>(R.id.audio)
        val suiteLayout = holder.itemView.findViewById<LinearLayout>(R.id.suite_layout)
        if (suite != null) {
            renderSuiteContent(suiteLayout, suite, question)
            if (suite.mediaUrl != null) {
                setupAudioPanel(audioLayout, suite, holder)
            } else {
                audioLayout.isVisible = false
            }
        } else {
            suiteLayout.removeAllViews()
            audioLayout.isVisible = false
        }
    }

    fun releaseAudio(holder: AudioPlayerHolder) {
        holder.player?.stop()
        holder.audioControlPanelView?.resetProgress()
    }

    /**
     * The menu listener receives the position captured when the menu was opened.
     */
    fun showMoreMenu(anchor: View, questionBox: QuestionDetail, position: Int) {
        val menuBuilder = PopupMenu(mContext, anchor)
        menuBuilder.menuInflater.inflate(R.menu.errorbag_more_event, menuBuilder.menu)
        menuBuilder.show()
        menuBuilder.setOnMenuItemClickListener(QuestionMenuListener(this, questionBox, position))
    }

    fun removeQuestionBox(questionBox: QuestionDetail, position: Int) {
        var question = questionBox.question
        // The cart keeps question ids per subject
        var questionIds = activity.session.cartQuestionIds.get()
        // Removes the id from the current subject's list in place, which requires both the stored
        // map and the schoolbook to be non-null; the delete-then-set writes the changed map back
        // to the session.
        questionIds!![schoolbook!!.subjectId]?.remove(question.id)
        activity.session.cartQuestionIds.delete()
        activity.session.cartQuestionIds.set(questionIds)
        // Drops every box sharing this question's id, so duplicates of the question are removed
        // together.
        questionBoxes.removeAll(SameQuestionMatcher(questionBox)::isSameQuestion)
        notifyItemRemoved(position)
        // The full refresh rebinds the remaining rows so their 第N题 labels are renumbered.
        this@CartQuestionBoxAdapter.notifyDataSetChanged()
        // Total count label, for example 共3题 after removing one of four boxes.
        activity.amountTextView.text = "共" + questionBoxes.size + "题"
        EventBus.getDefault().post(QuestionRemovedEvent())
    }

    private fun renderSuiteContent(suiteLayout: LinearLayout, suite: Suite, question: Question) {
        suiteLayout.removeAllViews()
        // Deferred until after layout, so measuredWidth is the real width passed as the text
        // width.
        suiteLayout.post {
            val questionNumberDisplay = TextProps(17.0f, 17.0f, suiteLayout.measuredWidth, question.id, ContextCompat.getColor(activity, R.color.text_primary_color))
            val contentView = RenderListView(RenderEnv(activity, activity.store))
            contentView.setLayoutParams(LinearLayout.LayoutParams(-1, -2))
            contentView.render(suite.formattedContent, questionNumberDisplay, suiteLayout, null)
        }
    }

    fun renderQuestionContent(contentLayout: LinearLayout, question: Question, questionDetails: List<QuestionDetail2>) {
        contentLayout.removeAllViews()
        contentLayout.post {
            val width = contentLayout.measuredWidth
            val questionView = QuestionContainerView(RenderEnv(activity, activity.store), null)
            questionView.setLayoutParams(LinearLayout.LayoutParams(-1, -2))
            val paperContext = PaperContext(mContext)
            val inputAnswerStore = InputAnswerStore()
            paperContext.subjectCode = schoolbook?.subjectCode!!
            // Requires a detail whose questionId matches this question, or the !! throws; its
            // correct inputs are wrapped as answers flagged true.
            val questionInput = questionDetails.find { it.questionId == question.id }!!.correctInputs.map { AnswerInput(it, true) }
            inputAnswerStore.indexAnswers(questionInput)
            val config = QuestionProps(
                17.0f,
                17.0f,
                width,
                question,
                null,
                question.id,
                ContextCompat.getColor(mContext, R.color.text_primary_color),
                false,
                false
            )
            config.active = true
            questionView.bind(config, null)
            contentLayout.addView(questionView)

            if (question.formattedSolution != null) {
                buildSolutionView(config, contentLayout)
            }
            // Choice and true/false questions also get their option list; textarea questions get
            // an answer box that touch cannot focus.
            if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                val choiceListView = ChoiceListView(RenderEnv(activity, activity.store))
                choiceListView.bindProps(config)
                contentLayout.addView(choiceListView)
            }
            if (question.type == QuestionType.textarea) {
                val textAreaView = TextAreaView(mContext, config)
                textAreaView.render()
                textAreaView.textArea.isFocusableInTouchMode = false
                contentLayout.addView(textAreaView)
            }
        }
    }

    private fun buildSolutionView(props: QuestionProps, layout: LinearLayout) {
        val solutionLayout = LinearLayout(activity)
        val solutionView = QuestionContainerView(RenderEnv(activity, activity.store), null)
        // The solution is bound with a copy of the question's props, leaving the shared config
        // untouched.
        solutionView.bindProps(props.copy())
        solutionLayout.addView(solutionView)
        layout.addView(solutionLayout)
    }
}

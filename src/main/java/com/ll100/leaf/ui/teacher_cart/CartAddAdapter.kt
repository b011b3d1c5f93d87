/*
 * Displays cart questions as list rows, one row per CartViewModel. Each row shows the category of
 * its first question, a select toggle, the question bodies and an optional shared suite with
 * audio. convert drives each row: it merges the ids saved in the session for the schoolbook's
 * subject into selectedQuestionIds, wires the toggle to write the set back to the session and post
 * events, queues question rendering through QuestionRowRunnable, and then binds the suite. Each
 * bound suite with media gets a new AudioPlayer, stored on the holder so onViewRecycled can
 * release it.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionDetail2
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.PaperContext
import com.ll100.leaf.ui.common.testable.QuestionContainerView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderListView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.PlayState
import org.greenrobot.eventbus.EventBus

class CartAddAdapter(cartQuestions: MutableList<CartViewModel>, val userBaseActivity: BaseActivity3, val schoolbook: Schoolbook) :
    BaseQuickAdapter<CartViewModel, AudioControlPanelHolder>(R.layout.cart_add_list_item, cartQuestions) {
    /**
     * Ids of selected questions for all rows together, so toggling one row changes what other
     * rows' icons show on their next bind.
     */
    val selectedQuestionIds = HashSet<Long>()

    // 供 QuestionRowRunnable 使用的 mContext
    val adapterContext: Context
        get() = mContext

    /**
     * Links a new PaperContext and AudioPlayer, stores the player and panel on the holder for
     * releasePlayer, sets the panel's state and progress from the player, then subscribes to
     * progress and hands the suite to the panel.
     */
    private fun setupAudioPlayer(
        audioControlPanelView: AudioControlPanelView,
        suite: Suite,
        audioControlPanelHolder: AudioControlPanelHolder
    ) {
        val paperContext = PaperContext(mContext)
        paperContext.subjectCode = schoolbook.subjectCode
        val audioPlayer = AudioPlayer()
        paperContext.audioPlayer = audioPlayer
        audioControlPanelHolder.player = audioPlayer
        audioControlPanelHolder.audioControlPanelView = audioControlPanelView

        audioControlPanelView.visibility = View.VISIBLE

        updateAudioState(audioControlPanelView, audioPlayer.state)
        if (audioPlayer.state in arrayListOf<PlayState?>(PlayState.PLAYING, PlayState.PAUSED)) {
            val progress = audioPlayer.currentTime()
            // A declared mediaDuration wins over the player's own duration, e.g. mediaDuration 30
            // gives 30.0 even if the file runs longer.
            val duration = suite.mediaDuration?.toDouble() ?: audioPlayer.duration()
            audioControlPanelView.updateProgress(progress, duration)
        } else {
            audioControlPanelView.resetProgress()
        }

        bindAudioProgress(audioControlPanelView, audioPlayer, suite)
        audioControlPanelView.bindAudioSuite(suite, paperContext, RenderEnv(userBaseActivity, userBaseActivity.store))
    }

    /**
     * Shows the confirmed icon only when every id of the row is in the set; with ids [1, 2] and
     * set {1} the plain add icon stays, while an empty id list always counts as contained.
     */
    fun updateCheckIcon(arrayList: MutableSet<Long>, questionId: List<Long>, imageView: ImageView) {
        if (arrayList.containsAll(questionId)) {
            imageView.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_cart_add_confirmed))
        } else {
            imageView.setImageDrawable(ContextCompat.getDrawable(userBaseActivity, R.drawable.ic_cart_add))
        }
    }

    /**
     * Only PLAYING, PAUSED and ENDED change the panel; any other state leaves it as it is.
     */
    fun updateAudioState(audioControlPanelView: AudioControlPanelView, event: PlayState) {
        if (event == PlayState.PLAYING) {
            audioControlPanelView.showPlayingState()
        } else if (event == PlayState.PAUSED) {
            audioControlPanelView.showPausedState()
        } else if (event == PlayState.ENDED) {
            audioControlPanelView.renderIdle()
        }
    }

    /**
     * The suite area is cleared first because row views are reused; a null suite hides both the
     * suite area and the audio panel, while a suite without mediaUrl hides only the audio panel.
     */
    fun bindSuite(suite: Suite?, question: Question, holder: AudioControlPanelHolder) {
        val audio_panel = holder.itemView.findViewById<AudioControlPanelView>(R.id.audio)
        val suite_layout = holder.itemView.findViewById<LinearLayout>(R.id.suite_layout)
        suite_layout.removeAllViews()

        if (suite != null) {

            val suite = suite!!
            renderContent(suite_layout, suite, question)
            if (suite.mediaUrl != null) {
                setupAudioPlayer(audio_panel, suite, holder)
            } else {
                audio_panel.visibility = View.GONE
            }
        } else {
            suite_layout.removeAllViews()
            suite_layout.visibility = View.GONE
            audio_panel.visibility = View.GONE
        }
    }

    /**
     * mediaDuration is passed on separately so ProgressConsumer can cut playback once time passes
     * it; errors from the ended stream go through the context cast to BaseActivity3, so the
     * adapter's context must be one.
     */
    fun bindAudioProgress(audioControlPanelView: AudioControlPanelView, player: AudioPlayer, suite: Suite) {
        val duration = suite.mediaDuration?.toDouble() ?: player.duration()
        val condition = suite.mediaDuration
        AudioPlayerEvents.timeUpdates(player).subscribe(
            ProgressConsumer(audioControlPanelView, duration, condition, player)
        )

        AudioPlayerEvents.endedEvents(player).subscribe(
            { audioPlayerEvent -> updateAudioState(audioControlPanelView, audioPlayerEvent) },
            { throwable -> (mContext as BaseActivity3).alertError(throwable) }
        )
    }

    /**
     * Runs when a row is recycled, so the previous row's player is released and its progress reset
     * before the view is reused.
     */
    fun releasePlayer(holder: AudioControlPanelHolder) {
        holder.player?.release()
        holder.audioControlPanelView?.resetProgress()
    }

    override fun onViewRecycled(holder: AudioControlPanelHolder) {
        super.onViewRecycled(holder)
        releasePlayer(holder)
    }

    override fun convert(holder: AudioControlPanelHolder, cartQuestion: CartViewModel) {
        val categoryTextView = holder.itemView.findViewById<TextView>(R.id.category)
        // first() throws on an empty list, so each CartViewModel needs at least one question; that
        // question names the category and feeds the suite renderer.
        val question = cartQuestion.questions.first()
        categoryTextView.text = question.category.name
        val contentView = holder.itemView.findViewById<LinearLayout>(R.id.content)
        contentView.removeAllViews()
        val checkOrigin = holder.itemView.findViewById<ImageView>(R.id.errorbag_selected_icon)
        val objectiveIds = cartQuestion.questions.map { it.id }


        // 从session中初始化缓存map
        val cacheMap: HashMap<Long, java.util.ArrayList<Long>> =
            userBaseActivity.session.cartQuestionIds.get() ?: HashMap();
        // Selections are stored per subject, keyed by the schoolbook's subjectId, and the stored
        // list is merged into selectedQuestionIds rather than replacing it.
        val selectedIds = cacheMap.get(schoolbook.subjectId) ?: ArrayList()
        selectedQuestionIds.addAll(selectedIds)
        updateCheckIcon(selectedQuestionIds, objectiveIds, checkOrigin)
        // Toggles the whole row: if all its ids are selected they are all removed, otherwise the
        // missing ones are added, e.g. set {1} with row [1, 2] becomes {1, 2}.
        checkOrigin.setOnClickListener {
            if (selectedQuestionIds.containsAll(objectiveIds)) {
                selectedQuestionIds.removeAll(objectiveIds)
            } else {
                selectedQuestionIds.addAll(objectiveIds)
            }

            // 使用map缓存
            val newArray = ArrayList(selectedQuestionIds);
            // Writes the full set under this subject only; other subjects' entries in cacheMap
            // keep their lists.
            cacheMap.put(schoolbook.subjectId, newArray)
            // 清空原来session中的缓存
            userBaseActivity.session.cartQuestionIds.delete();
            userBaseActivity.session.cartQuestionIds.set(cacheMap)
            updateCheckIcon(selectedQuestionIds, objectiveIds, checkOrigin)
            // Events are posted after the session is written, so listeners that read the session
            // see the new selection.
            EventBus.getDefault()
                .post(QuestionRemovedEvent())
            EventBus.getDefault()
                .post(CartRefreshEvent())
        }

        addQuestions(contentView, cartQuestion.questions, cartQuestion.questionDetails)

        bindSuite(cartQuestion.suite, question, holder)
    }

    /**
     * Each question is posted to the layout's queue rather than built at once, so
     * QuestionRowRunnable reads a measured width; rows are appended in posting order.
     */
    fun addQuestions(contentLayout: LinearLayout, questions: List<Question>, questionDetails: MutableList<QuestionDetail2>) {
        contentLayout.removeAllViews()

        questions.forEachIndexed { index, question ->
            contentLayout.post(QuestionRowRunnable(question, index, this, contentLayout, questionDetails, questions))
        }
    }

    /**
     * A copy of the props is bound so the solution view does not hold the same props instance as
     * the question view.
     */
    fun buildSolutionView(props: QuestionProps, layout: LinearLayout) {
        val solutionLayout = LinearLayout(userBaseActivity)
        val solutionView = QuestionContainerView(RenderEnv(userBaseActivity, userBaseActivity.store), null)
        solutionView.bindProps(props.copy())
        solutionLayout.addView(solutionView)
        layout.addView(solutionLayout)
    }

    /**
     * Rendering is posted so layout.measuredWidth has been set; read before measuring it would be
     * 0.
     */
    private fun renderContent(layout: LinearLayout, suite: Suite, question: Question) {
        layout.visibility = View.VISIBLE
        layout.post {
            val segment = TextProps(
                17f,
                17f,
                layout.measuredWidth,
                question.id,
                ContextCompat.getColor(mContext, R.color.text_primary_color)
            )
            RenderListView(RenderEnv(userBaseActivity, userBaseActivity.store)).render(suite.formattedContent, segment, layout, null)
        }
    }

}

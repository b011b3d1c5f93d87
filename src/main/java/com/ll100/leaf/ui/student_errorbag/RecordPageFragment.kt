/*
 * Shows one error-bag record per pager page, selected by the position stored in the fragment
 * arguments and fetched from the paginated list owned by the host RecordPageActivity. setupViews
 * calls loadRecords, and the fetch callback creates a fresh PaperContext and answer store, then
 * calls showRecord right away to set up the audio panel. The posted block runs after layout, once
 * the container's width is measured, and adds the views top to bottom: optional video suite,
 * media, question, solution and options. A bottom detail panel can be slid open or closed, and a
 * remove button deletes the record's question on the server and broadcasts an
 * ErrorbagChangedEvent. Audio comes from the page's PaperContext player, which is paused when the
 * page is hidden and released with the view.
 */
package com.ll100.leaf.ui.student_errorbag

import com.ll100.common.layout.ActivityLayout
import android.app.AlertDialog
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import cn.jzvd.Jzvd
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.base.PaginatedList
import com.ll100.leaf.client.StudentErrorbagDeleteRequest
import com.ll100.leaf.event.errorbag.ErrorbagChangedEvent
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.ErrorbagRecord
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.MediaType
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.ui.common.testable.EnabledFlagHolder
import com.ll100.leaf.ui.common.testable.InputAnswerStore
import com.ll100.leaf.ui.common.testable.MediaView
import com.ll100.leaf.ui.common.testable.PageMarker
import com.ll100.leaf.ui.common.testable.PaperContext
import com.ll100.leaf.ui.common.testable.QuestionContainerView
import com.ll100.leaf.ui.common.testable.OptionView
import com.ll100.leaf.ui.common.testable.QuestionProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.SuiteView
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.JsonCodec
import com.ll100.leaf.utils.PlayState
import org.greenrobot.eventbus.EventBus
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.bundleOf

@ActivityLayout(R.layout.fragment_record_page)
class RecordPageFragment : BaseFragment() {
    /**
     * Set in setupViews by casting the host activity, so the fragment only works inside a
     * RecordPageActivity.
     */
    lateinit var testPaperView: RecordPageActivity
    lateinit var questionContentView: QuestionContainerView
    lateinit var paperContext: PaperContext
    lateinit var paperPageData: InputAnswerStore
    /**
     * Becomes true after a successful delete; bindRemoveButton reads it to show the removed label
     * instead of the button.
     */
    var removed = false
    val audioControlPanelView: AudioControlPanelView by bindView(R.id.record_source_audio)
    val recordDetailView: RecordDetailView by bindView(R.id.record_detail_view)
    val parentLayout: LinearLayout by bindView(R.id.record_parent_layout)

    companion object Factory {
        // The position travels in the arguments bundle so it survives fragment re-creation, and
        // setupViews reads it back.
        fun newInstance(position: Int): RecordPageFragment {
            val fragment = RecordPageFragment()

            fragment.arguments = bundleOf("position" to position)

            return fragment
        }
    }

    /**
     * Stays -1 until setupViews reads the arguments.
     */
    var position: Int = -1

    fun baseActivity(): BaseActivity3 = userBaseActivity
    private var answerInputs: List<AnswerInput> = arrayListOf()
    lateinit var errorbagRecordPaginations: PaginatedList<ErrorbagRecord>

    /**
     * Renders the question's solution in a separate container on a copy of the props, with the
     * number cleared so the solution is unnumbered while the main question keeps its number. The
     * wrapper LinearLayout keeps this container out of dispatchPanelEvent's reach.
     */
    private fun addQuestionLayout(props: QuestionProps) {
        val layout = LinearLayout(baseActivity())
        val solutionView = QuestionContainerView(RenderEnv(baseActivity(), baseActivity().store), null)
        val solutionProps = props.copy()
        solutionProps.numberText = null
        solutionView.renderSolution(solutionProps)
        layout.addView(solutionView)
        parentLayout.addView(layout)
    }

    private fun bindDetailToggle() {
        // tag 100: details closed, 200: details open
        recordDetailView.detailLayout.tag = 100
        recordDetailView.detailLayout.setOnClickListener {
            // Read before the content is made visible, so on a later close it is the full panel
            // height used to compute the slide-down offset.
            val detailViewHeight = recordDetailView.height

            // The content is shown first so that the height read inside post includes it and can
            // be used as the bottom padding.
            recordDetailView.contentLayout.visibility = View.VISIBLE

            // Posting waits for a layout pass so recordDetailView.height reflects the newly
            // visible content.
            recordDetailView.post {
                if (recordDetailView.detailLayout.tag == 100) {
                    recordDetailView.translationY = 0f
                    recordDetailView.detailOpenText.text = "关闭题目详解"
                    recordDetailView.detailLayout.tag = 200
                    // Bottom padding equal to the open panel's height keeps the question views
                    // from sitting under the panel.
                    parentLayout.setPadding(0, 0, 0, recordDetailView.height)
                    // Sends an enabled flag of true to the direct question and option children
                    // while the details are open; closing sends false.
                    this@RecordPageFragment.dispatchPanelEvent(EnabledFlagHolder(true))

                    val animation: Animation = AnimationUtils.loadAnimation(
                        activity,
                        R.anim.pop_enter_anim
                    )
                    recordDetailView.startAnimation(animation)
                } else {
                    parentLayout.setPadding(0, 0, 0, 0)
                    recordDetailView.detailOpenText.text = "打开题目详解"
                    // Slides the panel down so only the header stays visible, e.g. a 600px panel
                    // with an 80px header moves down 520px.
                    recordDetailView.translationY = detailViewHeight.toFloat() - recordDetailView.detailLayout.height
                    recordDetailView.detailLayout.tag = 100
                    this@RecordPageFragment.dispatchPanelEvent(EnabledFlagHolder(false))

                    val animation: Animation =
                        AnimationUtils.loadAnimation(activity, R.anim.pop_exit_anim)
                    recordDetailView.startAnimation(animation)
                }
            }
        }
    }

    private fun bindRemoveButton(record: ErrorbagRecord) {
        if (removed) {
            recordDetailView.removeButtton.visibility = View.GONE
            recordDetailView.removeTextView.visibility = View.VISIBLE
        } else {
            recordDetailView.removeButtton.visibility = View.VISIBLE
            recordDetailView.removeTextView.visibility = View.GONE
            // Rebinding after a delete takes the else-free branch above, so this listener is only
            // attached while the record is still present.
            recordDetailView.removeButtton.setOnClickListener {
                val builder = AlertDialog.Builder(baseActivity())
                // The dialog cannot be dismissed by tapping outside; one of the two buttons must
                // be chosen.
                builder.setCancelable(false)
                builder.setMessage("确定要将错题移出纠错袋")
                builder.setPositiveButton("确定") { _, _ ->
                    baseActivity().showProgress("正在移除")
                    // Disabled during the request to stop repeat deletes from extra taps.
                    recordDetailView.removeButtton.isEnabled = false
                    baseActivity().executeRequest(StudentErrorbagDeleteRequest().apply {
                        configureRequest()
                        setQuestionIds(listOf(record.question.id))
                    })
                        .observeOn(AndroidSchedulers.mainThread())
                        .doFinally {
                            // doFinally runs on both success and error, so the button is
                            // re-enabled and the progress dialog closed either way.
                            recordDetailView.removeButtton.isEnabled = true
                            baseActivity().dismissCurrentDialog()
                        }
                        .subscribe({
                            // Marks the record removed and rebinds so the button is swapped for
                            // the removed label, then broadcasts the change for listeners.
                            removed = true
                            bindRemoveButton(record)
                            EventBus.getDefault().post(ErrorbagChangedEvent())
                        }, {
                            baseActivity().alertError(it)
                        })
                }
                // An empty handler, so Cancel only closes the dialog.
                builder.setNegativeButton("取消") { _, _ -> }
                baseActivity().showBuilderDialog(builder)
            }
        }
    }

    /**
     * Resets the panel's translation to 0 so each record starts with the panel fully in view
     * before bindRecord fills it.
     */
    private fun renderRecord(props: QuestionProps, record: ErrorbagRecord) {
        bindDetailToggle()
        bindRemoveButton(record)
        recordDetailView.translationY = 0f
        recordDetailView.bindRecord(props, record)
    }

    /**
     * Progress uses the suite's mediaDuration when set, otherwise the player's own duration. Once
     * playback passes mediaDuration, say 30.2s against 30s, the player is paused and rewound to 0
     * and the bar is reset, which caps playback at the suite's length.
     */
    fun bindPlayer(player: AudioPlayer, suite: Suite) {
        val mediaDuration = suite.mediaDuration
        val duration = suite.mediaDuration?.toDouble() ?: player.duration()
        AudioPlayerEvents.timeUpdates(player).subscribe {
            audioControlPanelView.updateProgress(it, duration)
            if (mediaDuration != null) {
                if (it > mediaDuration) {
                    player.pause()
                    player.seek(0.0)
                    audioControlPanelView.updateProgress(0.0, duration)
                }
            }
        }
        // Playback ending is routed through handlePlayState, which returns the panel to idle on
        // ENDED.
        AudioPlayerEvents.endedEvents(player).subscribe({ handlePlayState(it) }, { baseActivity().alertError(it) })
    }

    fun addSuiteView(suite: Suite, width: Int) {
        val suiteView = SuiteView(baseActivity())
        suiteView.bindSuite(suite, width)
        parentLayout.addView(suiteView)
    }

    /**
     * Returns the suite only when it is audio and has a media URL; otherwise null, and showRecord
     * hides the audio panel.
     */
    fun getAudioSuite(record: ErrorbagRecord): Suite? {
        val questionSuite = record.questionSuite
        if (questionSuite?.mediaType == MediaType.audio && questionSuite.mediaUrl != null) {
            return questionSuite
        }
        return null
    }

    fun showRecord(record: ErrorbagRecord) {
        val suite = getAudioSuite(record)
        val player = paperContext.audioPlayer()
        if (suite == null) {
            audioControlPanelView.visibility = View.GONE
        } else {
            audioControlPanelView.visibility = View.VISIBLE
            // Syncs the panel with the player's current state, restoring the position if it is
            // playing or paused and resetting the bar in any other state.
            handlePlayState(player.state())
            if (arrayListOf(PlayState.PLAYING, PlayState.PAUSED).contains(player.state())) {
                audioControlPanelView.updateProgress(
                    player.currentTime(),
                    suite.mediaDuration?.toDouble() ?: player.duration()
                )
            } else {
                audioControlPanelView.resetProgress()
            }

            bindPlayer(player, suite)

            audioControlPanelView.bindAudioSuite(suite, paperContext, RenderEnv(baseActivity(), baseActivity().store))
        }
    }

    /**
     * States other than PLAYING, PAUSED and ENDED leave the panel as it is.
     */
    fun handlePlayState(event: PlayState) {
        if (event === PlayState.PLAYING) {
            audioControlPanelView.showPlayingState()
        } else if (event === PlayState.PAUSED) {
            audioControlPanelView.showPausedState()
        } else if (event === PlayState.ENDED) {
            audioControlPanelView.renderIdle()
        }
    }

    /**
     * Only direct children of parentLayout are reached, so the wrapped solution container from
     * addQuestionLayout gets no events.
     */
    fun dispatchPanelEvent(event: PageMarker) {
        for (i in 0 until parentLayout.childCount) {
            val childAt = parentLayout.getChildAt(i)
            if (childAt is QuestionContainerView) {
                childAt.handleEvent(event)
            }

            if (childAt is OptionView) {
                childAt.handleEvent(event)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both players and every Jzvd video are released here; onHide below only pauses them, so a
        // page shown again can resume.
        recordDetailView.audioPlayer.release()
        Jzvd.releaseAllVideos()
        paperContext.audioPlayer().release()
    }

    override fun onHide() {
        super.onHide()
        recordDetailView.audioPlayer.pause()
        Jzvd.releaseAllVideos()
        paperContext.audioPlayer().pause()
    }

    override fun setupViews() {
        testPaperView = activity as RecordPageActivity
        // The !! throws if the fragment was built without newInstance arguments.
        position = arguments!!.getInt("position", 0)

        errorbagRecordPaginations = testPaperView.errorbagRecordPaginations
        loadRecords()
    }

    fun loadRecords() {

        // Puts the detail panel back in its closed state, with content hidden and the open label,
        // before the record arrives.
        recordDetailView.env = RenderEnv(baseActivity(), baseActivity().store)
        recordDetailView.contentLayout.visibility = View.GONE
        recordDetailView.detailOpenText.text = "打开题目详解"
        paperPageData = InputAnswerStore()
        // RxJava 2 routes an exception thrown inside onNext to the error handler, so failures
        // raised synchronously while starting the fetch reach alertError.
        Observable.just("OK").subscribe({
            errorbagRecordPaginations.fetch(position, 0, {
                val question = it.question
                val questionSuite = it.questionSuite
                val interpretation = it.interpretation
                // The interpretation is built before it is set as the answer store's paper.
                interpretation.build()
                // A new PaperContext per loaded record gives this page its own audio player, which
                // onHide and onDestroyView pause or release.
                paperContext = PaperContext(baseActivity())
                answerInputs = it.answerInputs.map { answerInput -> answerInput }
                paperPageData.indexAnswers(answerInputs)
                paperPageData.paper = interpretation
                // Clears earlier children so a reload does not stack a second set of views.
                parentLayout.removeAllViews()
                // Posting waits for layout so measuredWidth is non-zero when the props are built.
                parentLayout.post {
                    val props = QuestionProps(17f, 17f, parentLayout.measuredWidth, question, question.suitePosition, it.question.id, ContextCompat.getColor(baseActivity(), R.color.text_primary_color), false, true)
                    props.active = true
                    props.audioSource = paperPageData

                    // A video suite goes first, above the detail bindings and the question.
                    if (questionSuite?.mediaType == MediaType.video) {
                        addSuiteView(questionSuite, props.contentWidth())
                    }


                    renderRecord(props, it)

                    // A suite marked hide gets no media view.
                    if (questionSuite != null && !questionSuite.hide) {
                        val mediaView = MediaView(RenderEnv(baseActivity(), baseActivity().store), props)
                        mediaView.bind(questionSuite)
                        parentLayout.addView(mediaView)
                    }

                    questionContentView = QuestionContainerView(RenderEnv(baseActivity(), baseActivity().store), null)
                    questionContentView.bind(props, null)
                    parentLayout.addView(questionContentView)

                    // Every question container child is refreshed only after all of them have been
                    // added.
                    for (i in 0 until parentLayout.childCount) {
                        val childAt = parentLayout.getChildAt(i)
                        if (childAt is QuestionContainerView) {
                            childAt.refresh()
                        }
                    }

                    if (question.formattedSolution?.isNotEmpty() == true) {
                        addQuestionLayout(props)
                    }

                    // Option rows are added only for select and boolean questions; distinct drops
                    // options that are equal to one already shown.
                    if (question.type == QuestionType.select || question.type == QuestionType.boolean) {
                        question.options.distinct().forEach { option ->
                            println(JsonCodec.toJson2(option))
                            val optionView = OptionView(RenderEnv(baseActivity(), baseActivity().store))
                            optionView.bind(option, props)
                            parentLayout.addView(optionView)
                        }
                    }

                }
                // Runs right after the fetch callback, before the posted layout block, using the
                // PaperContext created just above.
                showRecord(it)
            })
        }, {
            baseActivity().alertError(it)
        })
    }
}

// The names this page uses for members the testable views and the player have under other names.
private fun QuestionProps.contentWidth(): Int = contentWidth

private fun QuestionContainerView.renderSolution(props: QuestionProps) = bindProps(props)

private fun QuestionContainerView.handleEvent(event: PageMarker) = onEvent(event)

private fun PaperContext.audioPlayer(): AudioPlayer = audioPlayer

private fun AudioPlayer.state(): PlayState = state

/**
 * bindPlayer uses this to rewind to 0 seconds when playback passes the suite's duration.
 */
private fun AudioPlayer.seek(seconds: Double) = seekTo(seconds)

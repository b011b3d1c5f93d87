/*
 * Runs a student's self-study speaking practice for one courseware. loadData reads the courseware
 * and schoolbook from the bucket, then schedules a refresh. The refresh fetches the speakable
 * content together with either one chosen record (when recordId is set) or the latest record box.
 * If a recording comes back, the finished view shows the header, the rating stars and audio
 * playback; otherwise the start view is shown. Results returned from the history list or the study
 * screen set recordId or recording and trigger a new refresh, and Account events on EventBus
 * update the subscription state.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ll100.bang_speak.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.SpeakableRecordRequest2
import com.ll100.leaf.client.SpeakableRecordsRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.model.NodeInfo
import com.ll100.leaf.model.PronunciationResult
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.SpeakableRecordBox
import com.ll100.leaf.model.SpeakableRecordHead
import com.ll100.leaf.client.JsonRequest
import com.ll100.leaf.model.EventPropsSource
import com.ll100.leaf.model.FormattedText
import com.ll100.leaf.startup.AnalyticsTracker
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.widget.RatingView
import com.ll100.leaf.ui.teacher_taught.StudyTestableHeader
import com.ll100.leaf.ui.testable.HomeworkStartSection
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.ui.testable.TestableDetailDialog
import com.ll100.leaf.ui.testable.TestableRedoSection
import com.ll100.leaf.vendor.speech.PcmRecording

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer

import com.ll100.common.layout.ActivityLayout

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor

import java.io.Serializable

/**
 * Abstract base for the student self-study speaking screen, which refreshes itself through
 * pull-to-refresh and through scheduleRefresh.
 */
@ActivityLayout(R.layout.activity_speakable_base)
abstract class StudyTestableActivity : SpeakableActivity(), SwipeRefreshLayout.OnRefreshListener {

    override lateinit var panelViewContainer: RelativeLayout

	/**
	 * When null, loadRecords requests the latest record box; when set, it requests that specific
	 * record. onActivityResult sets it from either the history list or the study screen.
	 */
	private var recordId: Long? = null

    /**
     * Each getter calls findViewById on every access, so the views are looked up again each time
     * rather than cached.
     */
    val vipWarningView: VipWarningView get() = findViewById(R.id.study_speakable_text_vip_warning)
    val headerView: StudyTestableHeader get() = findViewById(R.id.study_speakable_text_header)
    val coursewareTypeTitle: TextView get() = findViewById(R.id.courseware_type_title)
    val audioPanel: TestableAudioPanel get() = findViewById(R.id.audio_panel)
    val startSection: HomeworkStartSection get() = findViewById(cn.jzvd.R.id.start_layout)
    val redoSection: TestableRedoSection get() = findViewById(R.id.redo_section)
    val dividerView: View get() = findViewById(R.id.divider_view)
    val scrollView: NestedScrollView get() = findViewById(R.id.scroll_view)
    val footerView: RelativeLayout get() = findViewById(R.id.speakable_start_panel)
    val ratingView: LinearLayout get() = findViewById(R.id.rating_section)
    val swipeRefreshLayout: SwipeRefreshLayout get() = findViewById(R.id.swipe_refresh_layout)
    val fluencyRatingBar: RatingView get() = findViewById(R.id.fluency_rating_view)
    val integrityRatingBar: RatingView get() = findViewById(R.id.integrity_rating_view)
    val accuracyRatingBar: RatingView get() = findViewById(R.id.accuracy_rating_view)

    override lateinit var scoreType: ScoreType

    // The names this screen uses for members of SpeakableActivity.
    val speakableResult: SpeakableRecord? get() = recording
    /**
     * After setupAudioPanel runs, audioPlayer is the audio panel's player, so this name then
     * refers to that player.
     */
    val audioPlayer2: AudioPlayer get() = audioPlayer
    val container2: LinearLayout get() = container
    var schoolbook2: Schoolbook
        get() = schoolbook
        set(value) {
            schoolbook = value
        }

    /**
     * Stores the text in speakableText for the base activity to use.
     */
    fun bindRepeatText(text: FormattedText) {
        speakableText = text
    }

    /**
     * Narrows executeRequest to the element type of the request so the zip calls in loadRecords
     * get typed observables.
     */
    private fun <T> requestPrivately(request: JsonRequest<out T>): Observable<T> = executeRequest(request)
    /**
     * Records an analytics event with the schoolbook and courseware, then emits false without
     * making any server call.
     */
    override fun observeStudyStart(): Observable<Boolean> {
        mixpanel.track("学生开始自学练习", schoolbook2, courseware)
        return Observable.just(false)
    }
    /**
     * Entries are not sent anywhere; the call just emits "OK".
     */
    override fun submitEntries(entries: List<PronunciationResult>): Observable<String> = Observable.just("OK")

    /**
     * Seeks playback to the recorded entry matching the selected timing. For example, if
     * extra.position is 3, the entry with originPosition 3 is used, and the player and progress
     * bar move to that entry's recordTime. Nothing happens when there is no recording, no extra,
     * or no matching entry.
     */
    override fun onExtraSelected(extra: MediaTiming?) {
        if (speakableResult == null || extra == null) return
        val result = speakableResult!!.entries.find { it.originPosition == extra.position } ?: return
        audioPlayer2.seekTo(result.recordTime)
        audioPanel.updateProgress(result.recordTime, audioPlayer2.duration())
    }
    /**
     * Two result codes are handled, and super is called in both cases. A head picked from the
     * history list sets recordId, so the next refresh loads that record; the header shows it at
     * once. A record returned from the study screen is stored, shown right away, and then loaded
     * again by its id.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == SpeakableRecordListHistoryActivity.resultCode()) {
            val speakableRecordHead: SpeakableRecordHead = data?.getSerializableExtra("speakableRecordHead") as SpeakableRecordHead
            recordId = speakableRecordHead.id
            showProgress("加载中.....")
            headerView.showRecord(speakableRecordHead, courseware.standard)
            scheduleRefresh()
        }
        if (resultCode == AbstractStudyActivity.resultCode) {
            val speakableRecord: SpeakableRecord = data!!.getSerializableExtra("speakableRecord") as SpeakableRecord
            recording = speakableRecord
            recordId = speakableResult!!.id
            showFinished()
            scheduleRefresh()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * courseware must be assigned before the header binding and before scheduleRefresh, because
     * the record requests read courseware.id and ticketCode. The refresh is posted, so it runs
     * after this method returns and after initEvaluator.
     */
    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        showProgress("正在载入内容...")

        courseware = bucket.get("courseware") as Courseware2
        schoolbook2 = bucket.get("schoolbook") as Schoolbook

        headerView.bindCourseware(courseware)
        headerView.detailTextView.setOnClickListener {
            TestableDetailDialog(this, courseware, schoolbook2).show()
        }

        setToolbarTitle(courseware.name)
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))

        updateBottomPadding(footerView)
        swipeRefreshLayout.setOnRefreshListener(this)
        scheduleRefresh()
        initEvaluator()
        isInProgress = false

        // Pull-to-refresh only works at the top; the divider shows once the content is scrolled
        scrollView.setOnScrollChangeListener(object: NestedScrollView.OnScrollChangeListener {
            override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                // Any scroll away from the top turns off the swipe gesture, so dragging down
                // inside the content scrolls instead of refreshing.
                if (scrollY > 0) {
                    swipeRefreshLayout.isEnabled = false
                    dividerView.visibility = View.VISIBLE
                } else {
                    swipeRefreshLayout.isEnabled = true
                    dividerView.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Registration here is paired with unregister in onDestroy, so Account events reach
     * onEventMainThread while the activity exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    /**
     * The history menu is inflated only if a recording is already loaded when the menu is created.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (speakableResult != null) {
            menuInflater.inflate(R.menu.answer_sheet_history_menu, menu)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases whichever player audioPlayer points to at that time, which is the panel's
        // player once the audio panel has been set up.
        audioPlayer2.release()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onEventMainThread(account: Account) {
        updateTicketState()
    }

    /**
     * Playback is paused before the base class handles the pause.
     */
    override fun onPause() {
        audioPlayer2.pause()
        super.onPause()
    }

    /**
     * Called both by the swipe gesture and by scheduleRefresh; both paths end in loadRecords.
     */
    override fun onRefresh() {
        loadRecords()
    }

    /**
     * Requires speakableResult to be non-null. It swaps the start section for the redo section,
     * binds the record to the header, links to the history list, lets the screen turn off again,
     * renders the content with the audio panel, and shows the rating stars only when the record
     * has dimensions.
     */
    fun showFinished() {
        redoSection.visibility = View.VISIBLE
        startSection.visibility = View.GONE
        redoSection.redoInfoTextView.text = "您已完成该作业"
        headerView.showRecord(speakableResult!!, courseware.standard)

        redoSection.redoInfoLayout.setOnClickListener {
            // The history list is opened with its own resultCode() as the request code; its reply
            // comes back through onActivityResult.
            startActivityForResult(intentFor<SpeakableRecordListHistoryActivity>("courseware" to courseware as Serializable), SpeakableRecordListHistoryActivity.resultCode())
        }

        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The subscription flag decides how the content is converted. A failure shows an error and
        // closes the screen.
        convertFormattedContent(account.subscribed(courseware.ticketCode)).subscribe({ nodeInfo ->
            setupAudioPanel(nodeInfo)
        }, {
            alertErrorAndFinish(it)
        })

        if (speakableResult!!.hasDimen()) {
            ratingView.visibility = View.VISIBLE
            val drawHalf = ContextCompat.getDrawable(this, R.drawable.ic_star_half_trans)!!
            val drawFill = ContextCompat.getDrawable(this, R.drawable.ic_star_fill_trans)!!
            val drawEmpty = ContextCompat.getDrawable(this, R.drawable.ic_star_empty_trans)!!

            // The three rates are force-unwrapped, so when hasDimen() is true they must all be
            // non-null.
            fluencyRatingBar.applyRating(speakableResult!!.rateFluency!!, drawHalf, drawFill, drawEmpty)
            integrityRatingBar.applyRating(speakableResult!!.rateIntegrity!!, drawHalf, drawFill, drawEmpty)
            accuracyRatingBar.applyRating(speakableResult!!.rateAccuracy!!, drawHalf, drawFill, drawEmpty)
        } else {
            ratingView.visibility = View.GONE
        }
    }

    private fun setupAudioPanel(nodeInfo: NodeInfo) {
        renderNodeInfo(nodeInfo)
        // The panel loads the record's audio, and its seek callback goes to seekToTime. The next
        // line then makes the panel's player the activity's player.
        audioPanel.load(speakableResult!!.audioUrl(), { seekToTime(it) })
        audioPlayer = audioPanel.audioPlayer
        audioPanel.visibility = View.VISIBLE
    }

    /**
     * Resets the screen to the not-yet-done state. The old content views are removed before the
     * new content is rendered, and the audio panel is hidden.
     */
    protected fun showStart() {
        redoSection.visibility = View.GONE
        startSection.visibility = View.VISIBLE
        headerView.reset()

        container2.removeAllViews()

        convertFormattedContent(account.subscribed(courseware.ticketCode)).subscribe({ nodeInfo ->
            renderNodeInfo(nodeInfo)
            // A new PcmRecording is created after renderNodeInfo, sized by the number of
            // speakableItems at that point.
            evaluationResults = PcmRecording(speakableItems.size, appSettings.speechOptions())

            dismissCurrentDialog()
        }, {
            alertErrorAndFinish(it)
        })

        audioPanel.visibility = View.GONE
    }

    fun onReadyState() {}


    /**
     * Posting waits for the layout's message queue. The refresh spinner is then set and onRefresh
     * runs on the main thread after the current work finishes.
     */
    private fun scheduleRefresh() {
        swipeRefreshLayout.post(object : Runnable {
            override fun run() {
                swipeRefreshLayout.isRefreshing = true
                onRefresh()
            }
        })
    }

    /**
     * Without a subscription to the courseware's ticket code, the VIP warning is shown and both
     * the start and redo buttons are disabled.
     */
    private fun updateTicketState() {
        val code = courseware.ticketCode
        if (account.subscribed(code)) {
            vipWarningView.visibility = View.GONE
            startSection.startButton.isEnabled = true
            redoSection.redoButton.isEnabled = true
        } else {
            vipWarningView.visibility = View.VISIBLE
            vipWarningView.setup(account, appSettings, code, this)
            startSection.startButton.isEnabled = false
            redoSection.redoButton.isEnabled = false
        }
    }

    // Loads the chosen record when one is selected, otherwise the latest record box
    protected open fun loadRecords() {
        // Both requests must succeed before the zip emits; the combining function stores the
        // record in recording. doFinally stops the spinner and dismisses the dialog on both
        // success and error. A non-null recording leads to the finished view; otherwise the start
        // view is shown.
        if (recordId != null) {
            Observable
                    .zip(requestSpeakableJson(), createSpeakableRecordRequest(), BiFunction<String, SpeakableRecord, Any> { _, speakableRecord ->
                        recording = speakableRecord
                        "OK"
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(Action {
                        swipeRefreshLayout.isRefreshing = false
                        dismissCurrentDialog()
                    })
                    .subscribe(Consumer { rslt ->
                        updateTicketState()

                        if (speakableResult != null) {
                            showFinished()
                        } else {
                            showStart()
                        }
                    }, Consumer { err ->
                        alertErrorAndFinish(err)
                    })
        } else {
            // The box may hold no record, in which case recording becomes null and showStart runs.
            Observable
                    .zip(requestSpeakableJson(), createSpeakableRecordBoxRequest(), BiFunction<String, SpeakableRecordBox, Any> {
                        _, recordBox ->
                        recording = recordBox.speakableRecord
                        "OK"
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .doFinally(Action {
                        swipeRefreshLayout.isRefreshing = false
                        dismissCurrentDialog()
                    })
                    .subscribe(Consumer { rslt ->
                        updateTicketState()

                        if (speakableResult != null) {
                            showFinished()
                        } else {
                            showStart()
                        }
                    }, Consumer { err ->
                        alertErrorAndFinish(err)
                    })
        }
    }

    /**
     * Force-unwraps recordId, so it is only safe to call when recordId is set, as in the first
     * branch of loadRecords.
     */
    fun createSpeakableRecordRequest(): Observable<SpeakableRecord> {
        val request = SpeakableRecordRequest2().apply {
            loadRecord()
            setSpeakableText(courseware.id)
            setSpeakableRecord(recordId!!)
        }
        return requestPrivately(request)
    }

    /**
     * Asks for the record box of this courseware, which loadRecords uses when no specific record
     * has been chosen.
     */
    fun createSpeakableRecordBoxRequest(): Observable<SpeakableRecordBox> {
        val request = SpeakableRecordsRequest().apply {
            prepare()
            setSpeakableText(courseware.id)
        }
        return requestPrivately(request)
    }
}

/**
 * Forwards the varargs with the spread operator so each trackable is passed as a separate property
 * source.
 */
private fun AnalyticsTracker.track(event: String, vararg trackables: EventPropsSource) = trackEventWithProps(event, *trackables)

/**
 * Null when the box holds no record, which leads loadRecords to the start view.
 */
private val SpeakableRecordBox.speakableRecord: SpeakableRecord?
    get() = record

/**
 * The header helpers below are short aliases that forward to StudyTestableHeader's own binding
 * methods.
 */
private fun StudyTestableHeader.reset() = showUnfinishedTimes()

private fun StudyTestableHeader.bindCourseware(courseware: Courseware2) = bindEstimateTime(courseware)

private fun StudyTestableHeader.showRecord(speakableRecordHead: SpeakableRecordHead, standard: ScoreType) = bindSpeakableRecordHead(speakableRecordHead, standard)

private fun StudyTestableHeader.showRecord(speakableRecord: SpeakableRecord, standard: ScoreType) = bindSpeakableRecord(speakableRecord, standard)

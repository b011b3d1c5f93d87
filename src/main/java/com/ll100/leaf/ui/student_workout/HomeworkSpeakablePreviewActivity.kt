/*
 * Abstract activity that shows a speakable homework's text and, once the paper is finished, the
 * student's submitted recording with playback and star ratings. onCreateActivity reads the
 * courseware, workathon head and subject from the intent, then starts the first load through
 * onRefresh. loadHomework fetches the paper and speakable content together and fetches the
 * submitted record only for a finished paper. On the main thread it runs the subclass hooks and
 * then picks showCompletedLayout or showStartLayout. Those layout methods read the shared
 * homeworkPaper and recording fields that the load chain fills.
 */
package com.ll100.leaf.ui.student_workout

import com.ll100.common.layout.ActivityLayout
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.ll100.bang_speak.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.HomeworkPaperFetch
import com.ll100.leaf.client.SubmittedSpeakableRecordsFetch
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.HomeworkPaperHolder
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.model.PronunciationResult
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.WorkathonHead
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.widget.RatingView
import com.ll100.leaf.ui.testable.HomeworkStartSection
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.ui.testable.TestableRedoSection
import com.ll100.leaf.utils.AudioPlayer

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

import kotterknife.bindView

import org.joda.time.DateTime

import timber.log.Timber

@ActivityLayout(R.layout.activity_homework_spakable_preview)
abstract class HomeworkSpeakablePreviewActivity : SpeakableActivity(), HomeworkSpeakableDelegate, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set in onCreateActivity from the "homework" extra, so reading it before that throws.
     */
    internal open lateinit var homework: Courseware
    internal open lateinit var subject: Subject
    internal open lateinit var workathonHead: WorkathonHead

    internal val headerView by bindView<HomeworkTestPaperHeader>(R.id.homework_speakable_text_header)
    internal val audioLayout: TestableAudioPanel by bindView(R.id.audio_panel)
    internal val textableFooterLayout: HomeworkStartSection by bindView(cn.jzvd.R.id.start_layout)
    internal val coursewareTypeTitle by bindView<TextView>(R.id.courseware_type_title)
    internal val redoSection: TestableRedoSection by bindView(R.id.redo_section)
    internal val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    internal val dividerView by bindView<View>(R.id.divider_view)
    internal val scrollView by bindView<NestedScrollView>(R.id.scroll_view)
    internal val ratingView by bindView<LinearLayout>(R.id.rating_section)
    internal val footerView: RelativeLayout by bindView(R.id.start_info_section)

    internal val vipWarningView by bindView<VipWarningView>(R.id.homework_speakable_vip_warning)
    internal val fluencyRatingBar by bindView<RatingView>(R.id.fluency_rating_view)
    internal val integrityRatingBar by bindView<RatingView>(R.id.integrity_rating_view)
    internal val accuracyRatingBar by bindView<RatingView>(R.id.accuracy_rating_view)
    internal var previewState: HomeworkPreviewState? = null

    /**
     * Stays null until loadHomework's zip has delivered the paper; showCompletedLayout
     * force-unwraps it.
     */
    override var homeworkPaper: HomeworkPaper? = null

    /**
     * Built in onCreateActivity; its completion check decides which layout loadHomework shows
     * after every refresh.
     */
    lateinit var helper: HomeworkStateHelper

    override lateinit var scoreType: ScoreType

    override lateinit var panelViewContainer: RelativeLayout

    @Throws(AccountInvalidException::class)
    override fun onCreateActivity(savedInstanceState: Bundle?) {
        super.onCreateActivity(savedInstanceState)

        // The progress dialog stays up until doFinally in loadHomework or a content-render
        // callback dismisses it.
        showProgress("正在载入内容...")
        account = localAccount()
        isInProgress = false
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))

        // These casts throw if an extra is absent or of another type, so callers must pass all
        // three serializable extras.
        homework = intent.getSerializableExtra("homework") as Courseware
        schoolbook = homework.schoolbook
        workathonHead = intent.getSerializableExtra("workathon") as WorkathonHead
        subject = intent.getSerializableExtra("subject") as Subject

        setToolbarTitle(homework.coursewareName)

        headerView.bindAssignment(workathonHead)

        updateBottomPadding(footerView)

        helper = HomeworkStateHelper(this)

        Timber.d("Homework: %s", homework.id)

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting waits until the view is attached, so the refresh spinner is visible while the
        // first load runs.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        // Pull-to-refresh is allowed only at scrollY 0, so scrolling back up inside the content
        // does not trigger a reload; the divider shows whenever content is scrolled.
        scrollView.setOnScrollChangeListener { _: NestedScrollView?, _: Int, scrollY: Int, _: Int, _: Int ->
            if (scrollY > 0) {
                swipeRefreshLayout.isEnabled = false
                dividerView.visibility = View.VISIBLE
            } else {
                swipeRefreshLayout.isEnabled = true
                dividerView.visibility = View.GONE
            }
        }
    }

    override fun onRefresh() {
        loadHomework()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only when the result code equals speakableRequestCode and data is present is the
        // returned record taken over, followed by a full reload.
        if (resultCode == speakableRequestCode && data != null) {
            recording = data.getSerializableExtra("speakableRecord") as SpeakableRecord
            onRefresh()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // The player is released here and paused in onPause, so audio stops once the screen leaves
        // the foreground.
        audioPlayer.release()
        super.onDestroy()
    }

    override fun onPause() {
        audioPlayer.pause()
        super.onPause()
    }

    fun requestHomeworkPaperBox(): Observable<HomeworkPaperHolder> {
        // The request is configured with fetch() and the courseware id, and executeRequest turns
        // it into an Observable.
        val request = HomeworkPaperFetch().apply {
            fetch()
            setHomework(this@HomeworkSpeakablePreviewActivity.homework.id)
        }
        return executeRequest(request)
    }

    protected open fun loadHomework() {
        // Zip emits only after both requests succeed; the speakable JSON value is ignored and the
        // combiner stores the paper as a side effect. If either request fails, the error goes to
        // alertError.
        Observable.zip(
            requestHomeworkPaperBox(),
            requestSpeakableJson(),
            BiFunction { paperBox: HomeworkPaperHolder, _: String ->
                homeworkPaper = paperBox.homeworkPaper
                "OK"
            }
        ).flatMap {
            // The submitted record is requested only for a finished paper; otherwise recording
            // keeps whatever value it already had, such as one set in onActivityResult.
            if (homeworkPaper != null && homeworkPaper!!.isFinished) {
                requestSpeakableRecord()
                    .map { recording = it }
            } else Observable.just("OK")
        }.observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                swipeRefreshLayout.isRefreshing = false
                dismissCurrentDialog()
            }
            .subscribe(
                {
                    // The hooks run in this fixed order, before the layout is chosen.
                    onPreviewReset()
                    onRecordsUpdated()
                    onHomeworkReady()
                    headerView.bindAssignment(workathonHead)
                    if (helper.isCompleted) {
                        showCompletedLayout()
                    } else {
                        showStartLayout()
                    }
                },
                { error ->
                    alertError(error)
                }
            )
    }

    protected open fun requestSpeakableRecord(): Observable<SpeakableRecord> {
        val request = SubmittedSpeakableRecordsFetch().apply {
            configureGet()
            setHomework(this@HomeworkSpeakablePreviewActivity.homework.id)
        }
        return executeRequest(request)
    }

    /**
     * Always emits false here; observeStudyStart delegates to this.
     */
    override fun isSpeakableEnabled(): Observable<Boolean> {
        return Observable.just(false)
    }

    override fun onPlaybackPositionChanged(extra: MediaTiming?) {
        // The selected timing is matched to the recording entry with the same originPosition, and
        // the player seeks to that entry's recordTime. For example, position 3 matching an entry
        // with recordTime 12.5 seeks to 12.5, and no match does nothing.
        if (recording == null || extra == null) return
        val transcriptInfo = recording?.entries?.find { it.originPosition == extra.position }
        if (transcriptInfo != null) {
            audioPlayer.seekTo(transcriptInfo.recordTime)
            audioLayout.updateProgress(transcriptInfo.recordTime, audioPlayer.currentPosition())
        }
    }

    fun showCompletedLayout() {
        textableFooterLayout.visibility = View.GONE

        // Needs a non-null recording. The panel's player replaces audioPlayer so that onPause and
        // onDestroy act on the one that is actually playing.
        audioLayout.load(recording!!.audioUrl(), this::seekToTime)
        audioPlayer = audioLayout.audioPlayer
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        headerView.bindPaper(homeworkPaper, recording, homework.coursewareStandard)

        // Accounts not subscribed to the subject's ticket code see only a "完成" status, and the
        // result section is hidden.
        if (!account.subscribed(subject.ticketCode)) {
            headerView.statusTextView.visibility = View.VISIBLE
            headerView.statusTextView.text = "完成"
            headerView.statusTextView.setTextColor(ContextCompat.getColor(this, R.color.color_warning))
            headerView.resultLinearLayout.visibility = View.GONE
        }

        // The subscription flag is passed to content formatting; a failure here closes the
        // activity.
        convertFormattedContent(account.subscribed(subject.ticketCode))
            .subscribe(
                {
                    renderNodeInfo(it)
                    dismissCurrentDialog()
                },
                {
                    alertErrorAndFinish(it)
                }
            )
        audioLayout.visibility = View.VISIBLE

        textableFooterLayout.visibility = View.GONE

        // Redo is offered only while the deadline is still in the future and at least one
        // submission exists.
        if (DateTime(workathonHead.deadlineAt).isAfterNow && homeworkPaper!!.submissionCount >= 1) {
            redoSection.redoInfoLayout.visibility = View.GONE
            redoSection.redoTextView.visibility = View.VISIBLE
            redoSection.visibility = View.VISIBLE
        }

        // When hasDimen is true, all three rate values are force-unwrapped, and the three bars
        // share one set of star drawables.
        if (recording!!.hasDimen()) {
            ratingView.visibility = View.VISIBLE
            val partialStarredDrawable = ContextCompat.getDrawable(this, R.drawable.ic_star_half_trans)!!
            val starredDrawable = ContextCompat.getDrawable(this, R.drawable.ic_star_fill_trans)!!
            val unstarredDrawable = ContextCompat.getDrawable(this, R.drawable.ic_star_empty_trans)!!
            fluencyRatingBar.applyRating(recording!!.rateFluency!!, partialStarredDrawable, starredDrawable, unstarredDrawable)
            integrityRatingBar.applyRating(recording!!.rateIntegrity!!, partialStarredDrawable, starredDrawable, unstarredDrawable)
            accuracyRatingBar.applyRating(recording!!.rateAccuracy!!, partialStarredDrawable, starredDrawable, unstarredDrawable)
        } else {
            ratingView.visibility = View.GONE
        }
    }

    /**
     * Binds the header with no paper or record and hides the audio panel; onRecordingReset runs
     * only after the content has rendered.
     */
    protected fun showStartLayout() {
        textableFooterLayout.visibility = View.VISIBLE
        headerView.bindPaper(null, null, homework.coursewareStandard)

        convertFormattedContent(account.subscribed(subject.ticketCode))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { nodeInfo ->
                    renderNodeInfo(nodeInfo)
                    dismissCurrentDialog()
                    onRecordingReset()
                },
                {
                    alertErrorAndFinish(it)
                }
            )
        audioLayout.visibility = View.GONE
    }

    /**
     * Empty hooks for subclasses; loadHomework calls them on every successful load.
     */
    open fun onPreviewReset() {
    }

    override fun onRecordingReset() {
    }

    open fun onHomeworkReady() {
    }

    open fun onRecordsUpdated() {
    }

    /**
     * Returns "OK" without sending the entries anywhere.
     */
    override fun submitEntries(entries: List<PronunciationResult>): Observable<String> {
        return Observable.just("OK")
    }

    private fun localAccount(): Account = currentAccount()

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        onCreateActivity(savedInstanceState)
    }

    override fun observeStudyStart(): Observable<Boolean> = isSpeakableEnabled()

    override fun onExtraSelected(extra: MediaTiming?) = onPlaybackPositionChanged(extra)

    companion object {
        // Compared against resultCode in onActivityResult.
        val speakableRequestCode = 106
    }
}

/**
 * Exposes isCompleted() as a property for the check in loadHomework.
 */
private val HomeworkStateHelper.isCompleted: Boolean
    get() = isCompleted()

/**
 * The player's currentTime is used as the current position passed to updateProgress.
 */
private fun AudioPlayer.currentPosition(): Double = currentTime()

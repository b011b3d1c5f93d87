/*
 * Shows a saved speaking record for a homework courseware so it can be played back, with no new
 * submission. loadData reads the courseware, workathon and optional paper from the intent.
 * submitRepeatText runs the speakable JSON request and the record request together and stores the
 * record in recording. setupPlayback then loads its audio, renders the content and shows the
 * rating stars on the main thread. Evaluation is stubbed: study start always emits false and
 * submitted entries are answered with "OK" without being sent anywhere.
 */
package com.ll100.leaf.ui.teacher_workout

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.ll100.bang_speak.R
import com.ll100.leaf.client.SpeakableRecordsRequest2
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.model.PronunciationResult
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.speakable.StartEvaluatorView
import com.ll100.leaf.ui.common.widget.RatingView
import com.ll100.leaf.ui.teacher_taught.StudyTestableHeader
import com.ll100.leaf.ui.testable.TestableAudioPanel
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import timber.log.Timber
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.ui.student_workout.HomeworkSpeakableDelegate

@ActivityLayout(value = R.layout.activity_teacher_homework_speakable_header)
abstract class HomeworkSpeakableActivity : SpeakableActivity(), HomeworkSpeakableDelegate {

    /**
     * Hidden each time initPanelView runs, through hideVipWarning.
     */
    val vipWarningView by bindView<VipWarningView>(R.id.homework_speakable_vip_warning)
    val headerView by bindView<StudyTestableHeader>(R.id.study_speakable_text_header)
    val audioLayout by bindView<TestableAudioPanel>(R.id.audio_panel)
    override val panelViewContainer: RelativeLayout by bindView(R.id.homework_repeat_text_monitor_container)
    val sectionTitle by bindView<TextView>(R.id.courseware_type_title)
    val dividerView by bindView<View>(R.id.divider_view)
    val scrollView by bindView<NestedScrollView>(R.id.scroll_view)
    val ratingView by bindView<LinearLayout>(R.id.rating_section)
    val fluencyRatingBar by bindView<RatingView>(R.id.fluency_rating_view)
    val integrityRatingBar by bindView<RatingView>(R.id.integrity_rating_view)
    val accuracyRatingBar by bindView<RatingView>(R.id.accuracy_rating_view)

    /**
     * Assigned only in initPanelView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var panelView: StartEvaluatorView

    /**
     * Nullable because loadData reads it with a safe cast, so a missing extra leaves null;
     * buildRecordRequest turns that null into an error.
     */
    override var homeworkPaper: HomeworkPaper? = null
    open lateinit var homework: Courseware
    override lateinit var scoreType: ScoreType
    open lateinit var workathon: Workathon

    private fun hideVipWarning() {
        vipWarningView.visibility = View.GONE
    }

    /**
     * Reads the lateinit homework, so loadData must already have assigned it or this throws.
     */
    override fun initEvaluator() {
        super.initEvaluator()
        headerView.bindHomeworkPaper(homeworkPaper, recording, homework.coursewareStandard)
    }

    override fun initPanelView() {
        panelView = StartEvaluatorView(this)
        showPanel(panelView)
        hideVipWarning()
    }

    /**
     * Emits a single false and completes.
     */
    override fun observeStudyStart(): Observable<Boolean> {
        return Observable.just(false)
    }

    /**
     * Maps the picked media timing to the recording entry with the same position and seeks
     * playback to that entry's record time. For example, position 1200 matching an entry with
     * recordTime 3400 seeks to 3400 and redraws the progress against the full duration. A null
     * recording, null timing or no match does nothing.
     */
    override fun onExtraSelected(mediaTime: MediaTiming?) {
        recording?.entries?.let { entries ->
            if (mediaTime == null) return
            entries.find { it.originPosition == mediaTime.position }?.let {
                audioPlayer.seekTo(it.recordTime)
                audioLayout.updateProgress(it.recordTime, audioPlayer.duration())
            }
        }
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        showProgress("正在载入内容...")
        account = currentAccount()

        // Plain casts throw if the courseware or workathon extra is missing; only the paper uses a
        // safe cast.
        homework = intent.getSerializableExtra("homework") as Courseware
        workathon = intent.getSerializableExtra("workathon") as Workathon
        homeworkPaper = intent.getSerializableExtra("homeworkPaper") as? HomeworkPaper
        schoolbook = homework.schoolbook
        scoreType = homework.coursewareStandard
        updateBottomPadding(container)
        Timber.d("Homework: %s", homework.id)

        // The divider shows only while the content is scrolled away from the top.
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY > 0) {
                dividerView.visibility = View.VISIBLE
            } else {
                dividerView.visibility = View.GONE
            }
        })
    }

    /**
     * Nothing is uploaded; the stream just emits "OK".
     */
    override fun submitEntries(entries: List<PronunciationResult>): Observable<String> {
        return Observable.just("OK")
    }

    /**
     * Requires recording to be set, so submitRepeatText calls it only after the record request
     * succeeded. The `!!` throws otherwise.
     */
    fun setupPlayback() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        audioLayout.load(recording!!.audioUrl()) { seekToTime(it) }
        // Replaces audioPlayer with the panel's player, so seeks from onExtraSelected move the
        // same audio the panel shows.
        audioPlayer = audioLayout.audioPlayer
        headerView.bindHomeworkPaper(homeworkPaper, recording, homework.coursewareStandard)

        // Closes the loading dialog opened in loadData once the content is rendered; a conversion
        // error shows an alert and finishes the activity.
        convertFormattedContent(true).subscribe({
            renderNodeInfo(it)
            dismissCurrentDialog()
        }, ::alertErrorAndFinish)

        // When hasDimen is true, all three rate values are force-unwrapped, so each must be
        // non-null.
        if (recording!!.hasDimen()){
            ratingView.visibility = View.VISIBLE
            val halfStar = ContextCompat.getDrawable(this, R.drawable.ic_star_half_trans)!!
            val fillStar = ContextCompat.getDrawable(this, R.drawable.ic_star_fill_trans)!!
            val emptyStar = ContextCompat.getDrawable(this, R.drawable.ic_star_empty_trans)!!
            fluencyRatingBar.applyRating(recording!!.rateFluency!!, halfStar, fillStar, emptyStar)
            integrityRatingBar.applyRating(recording!!.rateIntegrity!!, halfStar, fillStar, emptyStar)
            accuracyRatingBar.applyRating(recording!!.rateAccuracy!!, halfStar, fillStar, emptyStar)
        }else{
            ratingView.visibility = View.GONE
        }

    }

    /**
     * Emits "OK" with delivery switched to the main thread.
     */
    fun okObservableOnMain(): Observable<String> = Observable.just("OK").observeOn(AndroidSchedulers.mainThread())

    protected open fun submitRepeatText() {
        // zip waits for one item from each source. recording is assigned inside the zipper, before
        // the result is moved to the main thread. An error from either request shows an alert and
        // finishes the activity.
        Observable.zip(requestSpeakableJson(), buildRecordRequest(),
            BiFunction<String, SpeakableRecord, Any> { _, r ->
                recording = r
                "OK"
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                setupPlayback()
            }, {
                alertErrorAndFinish(it)
            })
    }

    /**
     * Fails the stream instead of throwing when no paper was passed in the intent.
     */
    protected open fun buildRecordRequest(): Observable<SpeakableRecord> {
        val paper = this@HomeworkSpeakableActivity.homeworkPaper
            ?: return Observable.error(IllegalStateException("homeworkPaper is missing"))
        val request = SpeakableRecordsRequest2().apply {
            // homeworkPaper is optional in the intent but required here. A null value ends the
            // stream with an error before the request is executed.
            setHomeworkPaper(paper.id)
        }

        // The record arrives through executeRequest's stream, and submitRepeatText consumes it.
        return executeRequest(
            request
        )
    }
}

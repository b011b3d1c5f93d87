/*
 * Practice screen where a speakable text is read aloud, evaluated and uploaded as a record.
 * loadData reads the courseware and schoolbook from the intent, asks for recording permission and
 * fetches the speakable JSON. Once content is rendered, a PcmRecording is created from the item
 * count and the start panel appears, which also starts the spent-time timer. Submitting asks for
 * confirmation, uploads entries, audio and elapsed time, then leaves with result code 201 carrying
 * the saved record. The base teacher screen reads that result in onActivityResult.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.SpeakableTextRecordCreate
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.model.PronunciationResult
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.speakable.StartEvaluatorView
import com.ll100.leaf.utils.ApiErrorHandler
import com.ll100.leaf.utils.DateFormats
import com.ll100.leaf.utils.SpentTimeListener
import com.ll100.leaf.vendor.speech.PcmRecording
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus

@com.ll100.common.layout.ActivityLayout(R.layout.activity_teacher_study_speakable_text)
abstract class TeacherStudySpeakableTextActivity : SpeakableActivity(), SpentTimeListener {
    override val panelViewContainer: RelativeLayout by bindView(R.id.study_repeat_text_monitor_container)
    val coursewareNameTextView: TextView by bindView(R.id.courseware_name_text)
    val spentTimerTextView: TextView by bindView(R.id.spent_timer_text)

    override lateinit var scoreType: ScoreType

    companion object {

        /**
         * Result code the base teacher screen checks for before it reads the speakableRecord
         * extra.
         */
        val resultCode = 201
    }

    override var spentTime: Long? = null

    private var _spentTimerInterval: Disposable? = null

    /**
     * Exposes the timer subscription to SpentTimeListener through the private backing field.
     */
    override var spentTimeInterval: Disposable?
        get() = _spentTimerInterval
        set(value) {
            _spentTimerInterval = value
        }

    override fun onExtraSelected(extra: MediaTiming?) {

    }

    /**
     * Sends an analytics event with the schoolbook and courseware on each call, and never starts a
     * study session itself.
     */
    override fun observeStudyStart(): Observable<Boolean> {
        mixpanel.trackEventWithProps("学生开始自学练习", schoolbook, courseware)
        return Observable.just(false)
    }

    override fun submitEntries(entries: List<PronunciationResult>): Observable<String> {
        // The returned Observable emits "OK" only after a successful upload. Errors are handled by
        // ApiErrorHandler or shown in an alert, and are not passed to the subscriber.
        return Observable.create<String> { subscriber ->
            confirmDialog("提交自学记录", "上传后可继续练习!", "提交", "取消").flatMap {
                dismissAction?.invoke()
                showProgress("提交中.....")
                val request = SpeakableTextRecordCreate()
                request.configurePost()
                request.setSpeakableTextId(courseware.id)
                request.setSpeakableEntries(entries)
                // An audio file is attached only when the evaluator has cached one.
                evaluationResults!!.cachedRecordFile?.let {
                    request.setAudioFile(it)
                }
                // The timer is stopped before spentTime is read. spentTime must be non-null at
                // this point and is sent as an Int.
                stopSpentTimer()
                request.setSpentTime(spentTime!!.toInt())
                executeRequest(request)
            }.observeOn(AndroidSchedulers.mainThread()).subscribe({ record ->
                dismissCurrentDialog()
                // The record is stored before onBackPressed so that it goes back with result code
                // 201.
                recording = record
                onBackPressed()
                subscriber.onNext("OK")
            }, {
                dismissCurrentDialog()
                if (!ApiErrorHandler.handle(it)) {
                    alertError(it)
                }
            })
        }
    }

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)

        showProgress("正在载入内容...")
        setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))
        updateBottomPadding(panelViewContainer)
        courseware = intent.getSerializableExtra("courseware") as Courseware2
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        // The scoring type follows the courseware's own standard.
        scoreType = courseware.standard
        requestRecordPermission(true)
        coursewareNameTextView.text = courseware.name
        refreshData()
        initEvaluator()
    }

    protected open fun refreshData() {
        requestSpeakableJson().observeOn(AndroidSchedulers.mainThread()).subscribe({
            // This renders the content and prepares the evaluator; nothing is submitted here.
            submitSpeakableRecord()
        }, {
            alertErrorAndFinish(it)
        })
    }

    override fun onBackPressed() {
        // Without a saved record, no result is set, so the base screen's onActivityResult ignores
        // the return.
        if (recording != null) {
            val intent = Intent()
            intent.putExtra("speakableRecord", recording)
            setResult(resultCode, intent)
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopSpentTimer()
        EventBus.getDefault().unregister(this)
    }

    override fun onPause() {
        audioPlayer.pause()
        super.onPause()
    }

    private fun submitSpeakableRecord() {
        convertFormattedContent(true).subscribe({
            renderNodeInfo(it)
            // One slot per speakable item, sized from speakableItems after renderNodeInfo has run;
            // for example, 5 items give a PcmRecording of size 5.
            evaluationResults = PcmRecording(speakableItems.size, appSettings.speechOptions())
            dismissCurrentDialog()
            initPanelView()
        }, { e: Throwable -> alertErrorAndFinish(e) })
    }

    override fun initPanelView() {
        panelView = StartEvaluatorView(this)
        showPanel(panelView)
        // The time spent counts from when the practice can start.
        startSpentTimer()

    }

    /**
     * Assigned in initPanelView; reading it before then throws.
     */
    lateinit var panelView: StartEvaluatorView

    override fun updateSpentTimeText() {
        // Nothing is shown until the timer has produced a value.
        if (spentTime == null) {
            return
        }

        spentTimerTextView.text = "已用时 " + DateFormats.formatDuration(spentTime!!)
    }
}

/*
 * Runs a self-study speaking practice screen on top of SpeakableActivity. loadData reads the
 * courseware and schoolbook from the launching intent, starts the spent-time timer, loads the
 * study content and sets up the evaluator. Once the content arrives, loadStudyContent either shows
 * the result panel, when a record already exists, or calls restartPractice, which re-renders the
 * content and puts back a start panel. submitEntries asks for confirmation, stops the timer,
 * uploads the pronunciation results, stores the returned record and leaves the screen.
 * onBackPressed then hands that record back to the caller under resultCode.
 */
package com.ll100.leaf.ui.student_taught

import com.ll100.common.layout.ActivityLayout
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.SpeakableRecordRequest
import com.ll100.leaf.common.dialog.SubscribeDialog
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.model.PronunciationResult
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.FormattedText
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.ui.common.speakable.EvaluatorView
import com.ll100.leaf.vendor.speech.PcmRecording
import com.ll100.leaf.ui.common.speakable.RetryEvaluatorView
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.common.speakable.StartEvaluatorView
import com.ll100.leaf.utils.ApiErrorHandler
import com.ll100.leaf.utils.DateFormats
import com.ll100.leaf.utils.SpentTimeListener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus

@ActivityLayout(R.layout.activity_study_speakable_text)
abstract class AbstractStudyActivity : SpeakableActivity(), SpentTimeListener {
    /**
     * Replaced by a new StartEvaluatorView on every initPanelView call, so it holds only the
     * latest start panel.
     */
    lateinit var panelView: StartEvaluatorView
    override var spentTimeInterval: Disposable? = null
    /**
     * Null means no elapsed time is known yet: updateSpentTimeText leaves the label alone, while
     * submitEntries unwraps it with !! and so needs it set by then.
     */
    override var spentTime: Long? = null

    override val panelViewContainer: RelativeLayout by bindView(R.id.study_repeat_text_monitor_container)

    val coursewareNameTextView: TextView by bindView(R.id.courseware_name_text)

    val spentTimerTextView: TextView by bindView(R.id.spent_timer_text)

    companion object {
        // Passed to setResult in onBackPressed, so the caller can tell that a practice record came
        // back.
        val resultCode = 106
    }

    override fun onExtraSelected(extra: MediaTiming?) {
    }

    /**
     * Shows the subscribe dialog as a side effect when the account lacks the courseware's ticket,
     * and still returns false, so callers must stop on false themselves.
     */
    fun checkSubscribed(): Boolean {
        val ticketCode = courseware.ticketCode
        var subscribed = account.subscribed(ticketCode)
        if (!subscribed) {
            SubscribeDialog(this@AbstractStudyActivity, appSettings, account, ticketCode).show()
        }
        return subscribed
    }

    override fun initPanelView() {
        panelView = StartEvaluatorView(this)
        showPanel(panelView)
    }

    override fun updateSpentTimeText() {
        if (spentTime == null) {
            return
        }
        spentTimerTextView.text = "已用时 ${DateFormats.formatDuration(spentTime!!)}"
    }

    /**
     * Audio is stopped before the base class pauses, so playback does not carry on in the
     * background.
     */
    override fun onPause() {
        audioPlayer.stop()
        super.onPause()
    }

    /**
     * Records the study-start analytics event with the schoolbook and courseware, then emits a
     * single false.
     */
    override fun observeStudyStart(): Observable<Boolean> {
        mixpanel.trackEventWithProps(
                "学生开始自学练习",
                schoolbook, courseware
        )

        return Observable.just(false)
    }

    /**
     * Set through setStandard; reading it before then throws UninitializedPropertyAccessException.
     */
    override lateinit var scoreType: ScoreType

    // The names this screen uses for members of SpeakableActivity.
    var speakableRecord: SpeakableRecord?
        get() = recording
        set(value) {
            recording = value
        }
    /**
     * Read-only alias; submitEntries reads the same evaluationResults with !!, so it must be
     * non-null when submitting.
     */
    val pcmRecording: PcmRecording? get() = evaluationResults

    /** The spent time counts from when the practice is shown. */
    fun showDelayed() = startSpentTimer()

    fun setupSpeakable() = initEvaluator()

    fun setupPanelView() = initPanelView()

    fun setStandard(standard: ScoreType) {
        scoreType = standard
    }

    fun bindRepeatText(text: FormattedText) {
        speakableText = text
    }

    /**
     * Casting to Boolean? makes the call resolve to the inherited overload that takes a nullable
     * flag, instead of recursing into this one.
     */
    private fun requestRecordPermission(clean: Boolean) = requestRecordPermission(clean as Boolean?)

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        showProgress("正在载入内容...")
        setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))
        updateBottomPadding(panelViewContainer)

        // Both extras must be set by the launcher before anything below reads them; a missing or
        // wrongly typed extra makes the cast throw.
        courseware = intent.getSerializableExtra("courseware") as Courseware2
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook

        // The timer starts before the content loads, so loading time counts as spent time.
        showDelayed()
        isInProgress = true

        coursewareNameTextView.text = courseware.name

        loadStudyContent()
        setupSpeakable()
    }

    /**
     * Drops the keep-screen-on flag and re-converts the content for the current subscription
     * state. On success it swaps in a RetryEvaluatorView whose right button restarts practice; on
     * error it alerts and closes the screen.
     */
    fun showEvaluatorPanel() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        convertFormattedContent(account.subscribed(courseware.ticketCode)).subscribe({ nodeInfo ->
            dismissCurrentDialog()

            val evaluatorPanel = RetryEvaluatorView(this)
            val evaluatorRightButton = evaluatorPanel.evaluatorRightButton
            evaluatorPanel.bindButton(evaluatorRightButton, "重新答题")
            evaluatorRightButton.setOnClickListener {
                restartPractice()
            }

            showPanel(evaluatorPanel)

        }, { e ->
            alertErrorAndFinish(e)
        })
    }

    /**
     * Nothing runs until the returned Observable is subscribed. The request is built only after
     * the confirmation dialog emits. On success "OK" is emitted only after the record is stored,
     * the result panel shown and onBackPressed called. Errors that ApiErrorHandler does not handle
     * are shown in an alert.
     */
    override fun submitEntries(entries: List<PronunciationResult>): Observable<String> {
        return Observable.create { subscriber ->
            confirmDialog("提交学习记录", "上传后可继续练习!", "提交", "取消")
                    .flatMap {
                        // The timer stops before spentTime is read, so the uploaded time is final.
                        stopSpentTimer()

                        var request = SpeakableRecordRequest()
                        request.initRequest()
                        request.setSpeakableTextId(courseware.id)
                        request.setSpeakableEntries(entries)
                        // The audio file is attached only when the evaluation cached one.
                        evaluationResults!!.cachedRecordFile?.let {
                            request.setAudioFile(it)
                        }
                        request.setSpentTime(spentTime!!.toInt())

                        executeRequest(request)
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ y ->
                        speakableRecord = y

                        showEvaluatorPanel()
                        mixpanel.trackEventWithProps("学生完成自学练习", schoolbook, courseware)
                        dismissCurrentDialog()

                        onBackPressed()

                        subscriber.onNext("OK")
                    }, { e ->
                        if (!ApiErrorHandler.isHandled(e)) {
                            alertError(e)
                        }
                    })
        }
    }

    /**
     * Re-renders the content and replaces the panel with a new start panel; a conversion error
     * alerts and closes the screen.
     */
    protected fun restartPractice() {
        requestRecordPermission(clean = true)
        convertFormattedContent(account.subscribed(courseware.ticketCode)).subscribe({ nodeInfo ->
            renderNodeInfo(nodeInfo)
            dismissCurrentDialog()

            setupPanelView()
        }, { e ->
            alertErrorAndFinish(e)
        })
    }

    /**
     * The loading dialog shown by loadData is dismissed in doFinally on success and on error
     * alike. Each emission picks the result panel if a record exists, or a fresh practice
     * otherwise.
     */
    protected open fun loadStudyContent() {
        requestSpeakableJson()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { dismissCurrentDialog() }
                .subscribe(
                        {
                            if (speakableRecord != null) {
                                showEvaluatorPanel()
                            } else {
                                restartPractice()
                            }
                        },
                        { error ->
                            alertErrorAndFinish(error)
                        }
                )
    }

    /**
     * A result is set only when a record exists; otherwise the default back handling runs with no
     * result set here.
     */
    override fun onBackPressed() {
        if (speakableRecord != null) {
            val intent = Intent()
            intent.putExtra("speakableRecord", speakableRecord)
            setResult(AbstractStudyActivity.resultCode, intent)
        }

        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}

/**
 * submitEntries shows its own alert only when handle returns false.
 */
private fun ApiErrorHandler.isHandled(error: Throwable): Boolean = handle(error)

private fun EvaluatorView.bindButton(button: TextView, text: String) = setButtonText(button, text)

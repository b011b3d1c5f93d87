/*
 * Runs one recording session over a speaking homework. loadData reads the homework, then the base
 * class loads the text through requestSpeakableJson, which picks the repeat-after or read-aloud
 * request. observeStudyStart gates the session on the subscription; for repeat-after it first
 * plays the whole text. Per sentence, selectItem, getSpeakableItem and onItemFinished swap the
 * panels. For repeat-after the order is the sentence player, then the record panel once playback
 * ends, then the score panel. For read-aloud it is the evaluator, then the score panel.
 * submitEntries asks for confirmation, uploads the entries with the cached recording and the spent
 * time, stores the record in recording, and leaves the screen.
 */
package com.ll100.leaf.ui.student_workout

import android.net.Uri
import android.view.WindowManager
import android.os.Bundle
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.SpeakableRecordCreate
import com.ll100.leaf.client.StudentRepeatTextRequest
import com.ll100.leaf.client.StudentSpeechTextRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.PronunciationResult
import com.ll100.leaf.model.SpeakableItem
import com.ll100.leaf.ui.common.speakable.ReadyToRecordPanel
import com.ll100.leaf.ui.common.speakable.PlaybackController
import com.ll100.leaf.ui.common.speakable.PlaybackEvaluatorView
import com.ll100.leaf.ui.common.speakable.ScoreEvaluatorView
import com.ll100.leaf.ui.common.speakable.SpeakablePlayback
import com.ll100.leaf.ui.student_taught.AbstractStudyActivity
import com.ll100.leaf.utils.ApiErrorHandler
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Records a speaking homework sentence by sentence: for repeat-after the sentence plays first, for
 * read-aloud the student reads straight away. Each sentence is scored by the evaluator; at the end
 * the whole recording is submitted to the homework (SpeakableRecordCreate) and returned as
 * "speakableRecord".
 */
class HomeworkSpeakableTestingActivity : AbstractStudyActivity() {
    /**
     * Set from the intent in loadData, before the base class runs.
     */
    lateinit var homework: Courseware

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        // Read first: the base class loads the text right away.
        homework = intent.getSerializableExtra("homework") as Courseware
        super.loadData(savedInstanceState)
        setToolbarTitle(homework.coursewareName)
    }

    override fun requestSpeakableJson(): Observable<String> {
        // The score standard is taken from the courseware each time the text is requested.
        scoreType = courseware.standard
        val text = if (courseware.isRepeatText) {
            executeRequest(StudentRepeatTextRequest().apply {
                configureRequest()
                setToken(courseware.token)
            })
        } else {
            executeRequest(StudentSpeechTextRequest().apply {
                configureRequest()
                setToken(courseware.token)
            })
        }
        // The loaded text is kept in speakableText; callers only get the "OK" marker.
        return text.map { speakableText = it; "OK" }
    }

    /**
     * The whole text plays once before the first sentence of a repeat-after homework; a read-aloud
     * one starts at once.
     */
    override fun observeStudyStart(): Observable<Boolean> {
        // Without a subscription the session never starts, and neither the screen-on flag nor the
        // reset below happens.
        if (!checkSubscribed()) return Observable.just(false)
        // Only the base's side effects are wanted; its observable is ignored.
        super.observeStudyStart()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Clears the results of any earlier attempt before a new one.
        evaluationResults!!.reset()
        if (!courseware.isRepeatText) {
            return Observable.just(true)
        }
        // Emits exactly once: true after the whole text has played, or false after a playback
        // error has been shown.
        return Observable.create { subscriber ->
            val disposable = audioPlayer.play(this, speakableText.mediaUrl?.let { Uri.parse(it) })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        subscriber.onNext(true)
                        subscriber.onComplete()
                    }, {
                        alertError(it)
                        subscriber.onNext(false)
                        subscriber.onComplete()
                    })
            // Disposing the subscriber also stops the playback subscription.
            subscriber.setDisposable(disposable)
        }
    }

    override fun getSpeakableItem(index: Int): PlaybackController {
        val item = speakableItems[index] as SpeakableItem
        val playback = SpeakablePlayback(item, audioPlayer)
        // A playback error closes the screen; a progress error is only shown.
        playback.isPlaying().subscribe({}, { alertErrorAndFinish(it) })
        // Once the sentence has been heard, the panel to record it shows.
        playback.progress().subscribe({}, { alertError(it) }, { showPanel(ReadyToRecordPanel(this)) })
        // Replaced for each sentence, so dismissing pauses only the current sentence's playback.
        dismissAction = { playback.pause() }
        highlightItem(index, account.subscribed(homework.ticketCode))
        return playback
    }

    override fun selectItem(index: Int, seek: Boolean) {
        this.index = index
        // For repeat-after the sentence must be heard first; for read-aloud the evaluator opens at
        // once.
        if (courseware.isRepeatText) {
            showPanel(PlaybackEvaluatorView(this))
        } else {
            highlightItem(index, account.subscribed(homework.ticketCode))
            showEvaluator()
        }
    }

    override fun onItemFinished() {
        highlightItem(currentIndex(), account.subscribed(homework.ticketCode))
        showPanel(ScoreEvaluatorView(this))
    }

    /**
     * "OK" is emitted only after a successful upload; a failure is shown (or handled by
     * ApiErrorHandler) and is not passed on.
     */
    override fun submitEntries(entries: List<PronunciationResult>): Observable<String> {
        return Observable.create { subscriber ->
            confirmDialog("提交作业", "提交后将记录本次成绩", "提交", "取消")
                    .flatMap {
                        // The timer stops before the request is built, so the spent time sent is
                        // final.
                        stopSpentTimer()
                        val request = SpeakableRecordCreate()
                        request.configurePost()
                        request.setHomework(homework.id)
                        request.setSpeakableEntries(entries)
                        // The audio is attached only when a cached recording file exists.
                        evaluationResults!!.cachedRecordFile?.let { request.setAudioFile(it) }
                        // A missing spent time is sent as 0.
                        request.setSpentTime((spentTime ?: 0).toInt())
                        executeRequest(request)
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ record ->
                        recording = record
                        mixpanel.trackEventWithProps("学生完成作业练习", homework)
                        // Posts the refresh events, so the homework list and the badge reload.
                        HomeworkRecordSaver(this).save(homework)
                        dismissCurrentDialog()
                        // Leaving puts the record into the result.
                        onBackPressed()
                        subscriber.onNext("OK")
                    }, { e ->
                        if (!ApiErrorHandler.handle(e)) {
                            alertError(e)
                        }
                    })
        }
    }
}

/*
 * Recorded practice for repeat-text courseware. observeStudyStart keeps the screen on, resets
 * evaluation results and prepares the shared audioPlayer from speakableText.mediaUrl. It emits
 * true once the audio is ready, or false after showing the error. Each item then moves through
 * panels: selectItem shows the playback evaluator, getSpeakableItem shows the ready-to-record
 * panel when its playback progress completes, and onItemFinished shows the score evaluator.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import androidx.core.net.toUri
import com.ll100.leaf.client.RepeatTextRequest

import com.ll100.leaf.model.SpeakableItem
import com.ll100.leaf.ui.common.speakable.ReadyToRecordPanel
import com.ll100.leaf.ui.common.speakable.PlaybackController
import com.ll100.leaf.ui.common.speakable.PlaybackEvaluatorView
import com.ll100.leaf.ui.common.speakable.ScoreEvaluatorView
import com.ll100.leaf.ui.common.speakable.SpeakablePlayback
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class RepeatTextTestingActivity : TeacherStudySpeakableTextActivity() {

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setToolbarTitle("课本跟读")
    }

    override fun observeStudyStart(): Observable<Boolean> {
        window.addFlags(FLAG_KEEP_SCREEN_ON)
        // evaluationResults must already be set here; the non-null assertion throws otherwise.
        evaluationResults!!.reset()
        // Emits exactly one value and then completes, so a preparation failure reaches the caller
        // as false rather than as an error.
        return Observable.create<Boolean> { subscriber ->
            audioPlayer.prepare(this@RepeatTextTestingActivity, speakableText.mediaUrl?.toUri())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        subscriber.onNext(true)
                        subscriber.onComplete()
                    }, {
                        alertError(it)
                        subscriber.onNext(false); subscriber.onComplete()
                    })
        }
    }

    override fun selectItem(index: Int, seek: Boolean) {
        // Seeks only when asked, jumping the shared player to the item's start time.
        if (seek) {
            val item = speakableItems[index] as SpeakableItem
            audioPlayer.seekTo(item.time)
        }
        this.index = index
        showPanel(PlaybackEvaluatorView(this))
    }

    override fun onItemFinished() {
        highlightItem(currentIndex(), true)
        showPanel(ScoreEvaluatorView(this))
    }

    override fun getSpeakableItem(index: Int): PlaybackController {
        val item = speakableItems[index] as SpeakableItem
        val playback = SpeakablePlayback(item, audioPlayer)
        // A playback error finishes the screen, while a progress error only alerts; progress
        // completion moves to the recording panel.
        playback.isPlaying().subscribe({ }, {
            alertErrorAndFinish(it)
        })
        playback.progress().subscribe({ }, { alertError(it) }) {
            showPanel(ReadyToRecordPanel(this))
        }
        // Replaced on every call, so dismissing pauses only the most recently built playback.
        dismissAction = { playback.pause() }
        highlightItem(index, true)
        return playback
    }

    override fun requestSpeakableJson(): Observable<String> {
        val request = RepeatTextRequest()
        request.initRequest()
        request.setToken(courseware.token)
        return executeRequest(request).map { repeatText ->
            speakableText = repeatText
            "OK"
        }
    }
}

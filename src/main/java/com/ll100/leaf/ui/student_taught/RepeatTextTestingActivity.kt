/*
 * Runs the repeat-after-text exercise. Starting requires a subscription; it keeps the screen on,
 * resets the recorder and plays the text audio. Each item is wrapped in a SpeakablePlayback, and
 * the end of its progress shows the ready-to-record panel. A finished item is highlighted again
 * and the score panel is shown, while selecting an item can seek the audio to that item's time and
 * shows the playback evaluator.
 */
package com.ll100.leaf.ui.student_taught

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.StudentRepeatTextRequest
import com.ll100.leaf.model.SpeakableItem
import com.ll100.leaf.ui.common.speakable.ReadyToRecordPanel
import com.ll100.leaf.ui.common.speakable.PlaybackController
import com.ll100.leaf.ui.common.speakable.PlaybackEvaluatorView
import com.ll100.leaf.ui.common.speakable.ScoreEvaluatorView
import com.ll100.leaf.ui.common.speakable.SpeakablePlayback
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

class RepeatTextTestingActivity : AbstractStudyActivity() {

  override fun observeStudyStart(): Observable<Boolean> {
    // An unsubscribed account gets false, and the screen flag, recorder reset and playback are all
    // skipped.
    if (!checkSubscribed()) return Observable.just(false)
    super.observeStudyStart()
    // Keep the screen on while the text is played and recorded.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Clears any earlier recording before a new pass; pcmRecording must be non-null here.
    pcmRecording!!.reset()

    // Emits exactly one value and then completes: true when playback finishes, or false after a
    // playback error has been alerted, never an error signal. setDisposable ties the player
    // subscription to the subscriber so that disposing stops playback.
    return Observable.create { subscriber ->
      val disposable = audioPlayer.play(this@RepeatTextTestingActivity, speakableText.mediaUrl?.let { Uri.parse(it) })
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe({
            subscriber.onNext(true)
            subscriber.onComplete()
          }, {
            alertError(it)
            subscriber.onNext(false)
            subscriber.onComplete()
          })
      subscriber.setDisposable(disposable)
    }
  }

  override fun requestSpeakableJson(): Observable<String> {
    setStandard(courseware.standard)
    val request = StudentRepeatTextRequest().apply {
      configureRequest()
      setToken(courseware.token)
    }
    return executeRequest(request).map { bindRepeatText(it); "OK" }
  }

  override fun getSpeakableItem(index: Int): PlaybackController {
    // The element at index must be a SpeakableItem or the cast throws.
    val item = speakableItems[index] as SpeakableItem
    val playback = SpeakablePlayback(item, audioPlayer)
    playback.isPlaying().subscribe({
      // do nothing
    }, {
      alertErrorAndFinish(it)
    })
    // Recording errors only alert and keep the screen open. Completion of the recording shows
    // ReadyToRecordPanel.
    playback.progress().subscribe({}, { alertError(it) }, { showPanel(ReadyToRecordPanel(this)) })
    // Lets a dismissed panel pause this playback.
    dismissAction = { playback.pause() }
    highlightItem(index, account.subscribed(courseware.ticketCode))
    return playback
  }

  @Throws(AccountInvalidException::class)
  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)
    setToolbarTitle("课本跟读")
  }

  override fun onItemFinished() {
    highlightItem(currentIndex(), account.subscribed(courseware.ticketCode))
    showPanel(ScoreEvaluatorView(this))
  }

  override fun selectItem(index: Int, seek: Boolean) {
    // Without seek only the index changes and the audio position stays where it is.
    if (seek) {
      val item = speakableItems[index] as SpeakableItem
      audioPlayer.seekTo(item.time)
    }
    this.index = index
    showPanel(PlaybackEvaluatorView(this))
  }
}

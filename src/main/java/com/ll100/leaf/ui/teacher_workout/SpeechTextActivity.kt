/*
 * Builds a read-aloud screen on HomeworkSpeakableActivity that fetches one speakable text by the
 * homework's courseware token rather than serving playback items one by one. loadData sets the
 * title, shows progress and calls initEvaluator and submitRepeatText. observeStudyStart resets
 * evaluationResults and then reports whether the text request succeeded. Selecting an item shows
 * the recording panel, and finishing an item swaps in the score panel.
 */
package com.ll100.leaf.ui.teacher_workout

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.ui.common.speakable.PlaybackController
import com.ll100.leaf.ui.common.speakable.ReadingScorePanel
import com.ll100.leaf.ui.common.speakable.RecordingEvaluatorView
import com.ll100.leaf.utils.anim.fadeIn
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

open class SpeechTextActivity : HomeworkSpeakableActivity() {

  override fun initPanelView() {
    highlightItem(currentIndex(), true)
    super.initPanelView()
  }

  override fun observeStudyStart(): Observable<Boolean> {
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    val pcmRecorder = evaluationResults
    // Throws if evaluationResults is still null when study starts.
    pcmRecorder!!.reset()

    // Emits exactly one Boolean and completes, so a failed request reaches subscribers as false
    // after alertError rather than as an error.
    return Observable.create<Boolean> { subscriber ->
      requestSpeakableJson().observeOn(AndroidSchedulers.mainThread()).subscribe(
          { _ ->
            headerView.fadeIn()
            subscriber.onNext(true)
            subscriber.onComplete()
          }, { t ->
            alertError(t)
            subscriber.onNext(false)
            subscriber.onComplete()
          }
      )
    }
  }

  override fun requestSpeakableJson(): Observable<String> {
    val request = SpeechTextRequest()
    request.prepare()
    request.setToken(homework.coursewareToken)
    // The fetched text is stored in speakableText as a side effect; subscribers only get the
    // constant "OK".
    return executeRequest(request).map {
      speakableText = it
      "OK"
    }
  }

  /**
   * This subclass plays no individual items, so reaching this throws.
   */
  override fun getSpeakableItem(index: Int): PlaybackController {
    throw NotImplementedError("should never invoke!")
  }

  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)
    setToolbarTitle(homework.coursewareName)
    showProgress("正在加载数据...")
    initEvaluator()
    submitRepeatText()
    sectionTitle.text = "课本朗读"
  }

  override fun onItemFinished() {
    highlightItem(currentIndex(), true)
    showPanel(ReadingScorePanel(this))
  }

  /**
   * The seek flag is ignored; only the index is stored before the panel is replaced.
   */
  override fun selectItem(index: Int, seek: Boolean) {
    this.index = index
    highlightItem(currentIndex(), true)
    showPanel(RecordingEvaluatorView(this))
  }
}

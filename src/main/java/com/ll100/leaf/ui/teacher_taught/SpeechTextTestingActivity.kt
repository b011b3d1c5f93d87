/*
 * Runs the recording test over the same speech text. At study start it keeps the screen on, clears
 * earlier evaluation results and emits true, and the text is fetched with the courseware token
 * into speakableText. Selecting an item highlights it and opens a recording panel; finishing that
 * item highlights it again and swaps in a score panel.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.ui.common.speakable.PlaybackController
import com.ll100.leaf.ui.common.speakable.ReadingScorePanel
import com.ll100.leaf.ui.common.speakable.RecordingEvaluatorView
import io.reactivex.Observable

class SpeechTextTestingActivity : TeacherStudySpeakableTextActivity() {

    override fun observeStudyStart(): Observable<Boolean> {
        // The flag holds while the window lives, so the screen stays on through the recording.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // evaluationResults!! throws if it is null; reset clears the scores of a previous run
        // before a new one starts.
        evaluationResults!!.reset()
        return Observable.just(true)
    }

    override fun getSpeakableItem(index: Int): PlaybackController {
        throw NotImplementedError("should never invoke!")
    }

    override fun requestSpeakableJson(): Observable<String> = executeRequest(SpeechTextRequest().apply {
        prepare()
        setToken(courseware.token)
    }).map { result ->
        speakableText = result
        "OK"
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setToolbarTitle("课本朗读")

    }

    override fun selectItem(index: Int, seek: Boolean) {
        this.index = index
        // The highlight is applied before the recording panel replaces the current panel.
        highlightItem(this.index, true);
        showPanel(RecordingEvaluatorView(this))
    }

    override fun onItemFinished() {

        // Uses the index stored by the last selectItem call.
        highlightItem(index, true)
        showPanel(ReadingScorePanel(this))
    }
}

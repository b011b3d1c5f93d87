package com.ll100.leaf.ui.teacher_workout

import android.os.Bundle
import android.view.WindowManager
import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.ui.common.speakable.PlaybackController
import com.ll100.leaf.ui.common.speakable.ReadingScorePanel
import com.ll100.leaf.ui.common.speakable.RecordingEvaluatorView
import com.ll100.leaf.utils.anim.fadeIn
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * A student's 课本跟读 (repeat-after) homework record, as the teacher listens to it: the same
 * screen as SpeechTextActivity, loading the text with RepeatTextRequest.
 */
class RepeatTextActivity : HomeworkSpeakableActivity() {

    override fun initPanelView() {
        highlightItem(currentIndex(), true)
        super.initPanelView()
    }

    /**
     * Emits once: true when the text loaded, false after its error was shown.
     */
    override fun observeStudyStart(): Observable<Boolean> {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        evaluationResults!!.reset()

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
        val request = RepeatTextRequest()
        request.initRequest()
        request.setToken(homework.coursewareToken)
        return executeRequest(request).map {
            speakableText = it
            "OK"
        }
    }

    /**
     * Whole panels are shown here, never per-item controllers.
     */
    override fun getSpeakableItem(index: Int): PlaybackController {
        throw UnsupportedOperationException("RepeatTextActivity shows panels, not item controllers")
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setToolbarTitle(homework.coursewareName)
        showProgress("正在加载数据...")
        initEvaluator()
        submitRepeatText()
        sectionTitle.text = "课本跟读"
    }

    override fun onItemFinished() {
        highlightItem(currentIndex(), true)
        showPanel(ReadingScorePanel(this))
    }

    override fun selectItem(index: Int, seek: Boolean) {
        this.index = index
        highlightItem(currentIndex(), true)
        showPanel(RecordingEvaluatorView(this))
    }
}

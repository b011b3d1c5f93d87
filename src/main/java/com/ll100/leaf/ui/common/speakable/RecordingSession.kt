/*
 * Runs one timed speech evaluation for a speakable item. startEvaluation starts a 100 ms ticker
 * that turns elapsed seconds into percent progress against a limit, wires the evaluator's volume
 * and finish callbacks into the subjects, and starts the evaluator. Progress sends 100 and
 * completes when the limit passes, when the evaluator finishes, or when stopRecording is called,
 * and every path disposes the same timerDisposable. startEvaluation must run before stopRecording
 * or completeProgress, because disposeTimer requires a non-null timer.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.model.SpeakableItem
import com.ll100.leaf.vendor.speech.ItemResult
import com.ll100.leaf.vendor.speech.SkEgnEvaluator
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.subjects.PublishSubject
import java.math.BigDecimal
import java.util.concurrent.TimeUnit

class RecordingSession (
    private val speakableItem: SpeakableItem,
    private val skEgnEvaluator: SkEgnEvaluator,
    private val itemIndex: Int,
    private val precision: BigDecimal,
    private val subjectCode: String
) : RecordingHandle {
    private val progressSubject = PublishSubject.create<Int>()
    private val volumeSubject = PublishSubject.create<Double>()
    /**
     * Example: a 4-second item gets a 6.0-second limit before recording stops.
     */
    private val maxDuration: Double = speakableItem.duration!! * 1.5
    private var timerDisposable: Disposable? = null

    private fun completeProgress() {
        disposeTimer()
        progressSubject.onNext(100)
        progressSubject.onComplete()
    }

    private fun disposeTimer() {
        timerDisposable!!.dispose()
    }

    override fun stopRecording() {
        completeProgress()
        skEgnEvaluator.stop()
    }

    override fun progress(): PublishSubject<Int> = progressSubject

    override fun volume(): PublishSubject<Double> = volumeSubject

    fun startEvaluation(): Observable<ItemResult> {
        // Ticks every 100ms; stops recording once the elapsed time exceeds the allowed duration
        timerDisposable = Observable.interval(100, TimeUnit.MILLISECONDS)
            .map(TickToSecondsMapper)
            .takeUntil(Predicate<Double> { it.compareTo(maxDuration) > 0 })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // At 3.0 s of a 6.0 s limit this sends 50.
                progressSubject.onNext((it / maxDuration * 100).toInt())
            }, IgnoringErrorConsumer, { stopRecording() })

        skEgnEvaluator.setListener(object : SkEgnEvaluator.SpeechEvaluatorListener {
            override fun onFinished() {
                completeProgress()
            }

            override fun onVolume(volume: Double) {
                volumeSubject.onNext(volume)
            }
        })

        // An evaluator error also stops recording and ends progress before the error reaches
        // subscribers.
        return skEgnEvaluator.start(speakableItem.content!!, itemIndex, precision, subjectCode).doOnError {
            stopRecording()
        }
    }

    object TickToSecondsMapper: Function<Long, Double> {
        override fun apply(t: Long): Double {
            // A tick count of 25 maps to 2.5 seconds.
            return t.toDouble() / 10
        }
    }

    object IgnoringErrorConsumer: Consumer<Throwable> {
        override fun accept(t: Throwable?) {
        }
    }
}

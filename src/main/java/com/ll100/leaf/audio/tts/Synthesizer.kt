package com.ll100.leaf.audio.tts

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Reads a question's accessibility text aloud with the system text-to-speech engine. play emits the
 * utterance id when speaking starts and completes when it is done or stopped; without a ready
 * engine it completes at once.
 */
class Synthesizer(context: Context) {
    private val events = PublishSubject.create<Pair<String, Boolean>>()
    private var listener: (() -> Unit)? = null
    private var ready = false
    private val speech = TextToSpeech(context.applicationContext) { status ->
        ready = status == TextToSpeech.SUCCESS
    }

    init {
        speech.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {
                events.onNext(utteranceId to false)
            }

            override fun onDone(utteranceId: String) {
                events.onNext(utteranceId to true)
                listener?.invoke()
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) {
                onDone(utteranceId)
            }

            override fun onStop(utteranceId: String, interrupted: Boolean) {
                events.onNext(utteranceId to true)
            }
        })
    }

    /** Called each time an utterance has been spoken to the end. */
    fun setListener(listener: () -> Unit) {
        this.listener = listener
    }

    fun play(id: String, text: String): Observable<String> {
        if (!ready) return Observable.empty()
        return events.filter { it.first == id }.takeUntil { it.second }.filter { !it.second }.map { it.first }
            .doOnSubscribe { speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) }
    }

    fun stop() {
        speech.stop()
    }

    /** Releases the engine; the owner calls this when its screen is destroyed. */
    fun shutdown() {
        speech.shutdown()
    }
}

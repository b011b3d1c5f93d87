/*
 * Plays the combined recording once and reports which entry's time span holds the current
 * position. Until preparing succeeds, start prepares the player; on success it plays and calls
 * watch, which turns time updates into percent progress and index changes, and later start calls
 * only resume. pause and stop act on the state held in states, and end clears subscriptions, emits
 * ENDED and completes indexes. A prepare or playback failure terminates prompts with the error, so
 * no later prompt reaches its subscribers.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.net.Uri
import com.ll100.leaf.model.PronunciationResult
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.PlayState
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observables.ConnectableObservable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * Plays the combined recording at uri once, telling which entry (by its recordTime and
 * recordDuration) is being heard. Prompts and playback errors go out on promptSubject.
 */
class PlaybackTask(
    private val entries: List<PronunciationResult>,
    private val audioPlayer: AudioPlayer,
    private val context: Context,
    private val uri: Uri
) : Playable {
    private val progress = PublishSubject.create<Int>()
    private val prompts = PublishSubject.create<String>()
    private val volumes = PublishSubject.create<Double>()
    private val indexes = PublishSubject.create<Int>()
    private val states = BehaviorSubject.createDefault(PlayState.PENDING)
    /**
     * Connected at construction, so it follows states from the start and hands each new subscriber
     * the latest state.
     */
    private val stateStream: ConnectableObservable<PlayState> = states.replay(1).also { it.connect() }
    private val disposables = CompositeDisposable()
    private var prepared = false
    /**
     * Starts at -1 so the first entry matched is always reported, even index 0.
     */
    private var currentIndex = -1

    /** The index of the entry being heard, each time it changes; completes when playback ends. */
    fun indexChanges(): Observable<Int> = indexes

    fun entries(): List<PronunciationResult> = entries

    override fun start() {
        if (prepared) {
            audioPlayer.play()
            states.onNext(PlayState.PLAYING)
            return
        }
        prompts.onNext("正在加载录音...")
        disposables.add(audioPlayer.prepare(context, uri)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                prepared = true
                audioPlayer.play()
                states.onNext(PlayState.PLAYING)
                prompts.onNext("正在回放录音")
                watch()
            }, { error ->
                states.onNext(PlayState.ENDED)
                prompts.onError(error)
            }))
    }

    private fun watch() {
        // Progress is time over getDuration as a clamped percent: with entries ending at 20.0 s,
        // time 5.0 gives 25; with no entries or a zero end, nothing is sent until completion sends
        // 100.
        disposables.add(AudioPlayerEvents.timeUpdatesUntilEnded(audioPlayer).subscribe({ time ->
            getDuration()?.takeIf { it > 0 }?.let { progress.onNext((time / it * 100).toInt().coerceIn(0, 100)) }
            // First entry whose half-open span [recordTime, recordTime + recordDuration) holds
            // time; missing fields count as 0.0, so an entry without a duration never matches.
            val index = entries.indexOfFirst {
                val from = it.recordTime ?: 0.0
                from <= time && time < from + (it.recordDuration ?: 0.0)
            }
            // Emits only on a change, so many updates inside one entry send its index once; a time
            // between entries keeps the last index.
            if (index >= 0 && index != currentIndex) {
                currentIndex = index
                indexes.onNext(index)
            }
        }, { error ->
            end()
            prompts.onError(error)
        }, {
            progress.onNext(100)
            end()
        }))
    }

    override fun pause() {
        if (states.value != PlayState.PLAYING) return
        audioPlayer.pause()
        states.onNext(PlayState.PAUSED)
    }

    override fun stop() {
        if (states.value == PlayState.ENDED) return
        audioPlayer.stop()
        end()
    }

    private fun end() {
        // Clearing first stops preparing or watching before ENDED goes out; once completed,
        // indexes drops any further values.
        disposables.clear()
        states.onNext(PlayState.ENDED)
        indexes.onComplete()
    }

    override fun progressSubject(): PublishSubject<Int> = progress

    override fun promptSubject(): PublishSubject<String> = prompts

    /** Playback reports no volume; nothing is emitted. */
    override fun volume(): PublishSubject<Double> = volumes

    override fun stateSubject(): ConnectableObservable<PlayState> = stateStream

    /** The end of the last entry, in seconds; null with no entries. */
    override fun getDuration(): Double? = entries.lastOrNull()?.let { (it.recordTime ?: 0.0) + (it.recordDuration ?: 0.0) }
}

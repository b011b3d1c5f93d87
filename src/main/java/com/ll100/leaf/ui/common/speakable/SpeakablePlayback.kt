/*
 * Plays one item's slice of the screen's shared player: start seeks to the item's time, plays, and
 * watches time updates to turn the position into progress and to finish at the slice's end. A
 * second subscription mirrors the player's own pause and play events into isPlaying. finish pauses
 * the player, emits 100 and completes progress, once only.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.model.SpeakableItem
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.PlayState
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/**
 * Plays one item (from its time for its duration) on the screen's player, which already holds the
 * text's audio.
 */
class SpeakablePlayback(private val item: SpeakableItem, private val audioPlayer: AudioPlayer) : PlaybackController {
    private val progressSubject = PublishSubject.create<Int>()
    private val playingSubject = BehaviorSubject.createDefault(false)
    private val disposables = CompositeDisposable()
    /**
     * A missing time or duration counts as 0.0.
     */
    private val start = item.time ?: 0.0
    private val duration = item.duration ?: 0.0

    override fun progress(): Observable<Int> = progressSubject

    override fun isPlaying(): Observable<Boolean> = playingSubject

    override fun start() {
        audioPlayer.seekTo(start)
        audioPlayer.play()
        playingSubject.onNext(true)
        disposables.add(AudioPlayerEvents.timeUpdatesUntilEnded(audioPlayer).subscribe({ time ->
            if (duration <= 0 || time >= start + duration) {
                finish()
            } else {
                progressSubject.onNext(((time - start) / duration * 100).toInt().coerceIn(0, 100))
            }
        }, { error ->
            playingSubject.onError(error)
        }, {
            finish()
        }))
        disposables.add(AudioPlayerEvents.eventsOf(audioPlayer, PlayState.PAUSED, PlayState.PLAYING).subscribe({ state ->
            playingSubject.onNext(state == PlayState.PLAYING)
        }, { error ->
            playingSubject.onError(error)
        }))
    }

    override fun pause() {
        audioPlayer.pause()
        playingSubject.onNext(false)
    }

    override fun resume() {
        audioPlayer.play()
        playingSubject.onNext(true)
    }

    /** Pauses the player and completes progress; a second call does nothing. */
    override fun finish() {
        if (progressSubject.hasComplete()) return
        // Cleared first so no further time update can call finish again or move progress.
        disposables.clear()
        audioPlayer.pause()
        playingSubject.onNext(false)
        progressSubject.onNext(100)
        progressSubject.onComplete()
    }
}

/*
 * Turns an AudioPlayer's event and time-update subjects into streams delivered on the main thread
 * that finish once playback reaches ENDED. eventsOf narrows that ending stream to chosen states.
 * timeUpdatesUntilEnded uses the same ending stream, cut to its first ENDED, to stop the time
 * updates.
 */
package com.ll100.leaf.utils

import io.reactivex.Observable
import io.reactivex.functions.Predicate
import io.reactivex.android.schedulers.AndroidSchedulers

object AudioPlayerEvents {
  // Player events on the main thread, completing after the ENDED event
  fun endedEvents(audioPlayer: AudioPlayer): Observable<PlayState>  {
    return audioPlayer.eventSubject.observeOn(AndroidSchedulers.mainThread()).takeUntil(EndedPredicate)
  }

  /**
   * Filtering happens after the ENDED cut-off, so the stream still completes at ENDED even when
   * ENDED is not in only. An empty only drops every event.
   */
  fun eventsOf(audioPlayer: AudioPlayer, vararg only: PlayState): Observable<PlayState> {
    return endedEvents(audioPlayer).filter(EventSetPredicate(only))
  }

  fun timeUpdates(audioPlayer: AudioPlayer): Observable<Double>  {
    // Going through a DROP flowable discards updates that arrive while the downstream has no
    // demand, instead of queuing them before the hop to the main thread.
    return audioPlayer.timeUpdateSubject.toFlowable(io.reactivex.BackpressureStrategy.DROP).toObservable().observeOn(AndroidSchedulers.mainThread())
  }

  fun timeUpdatesUntilEnded(audioPlayer: AudioPlayer): Observable<Double> {
    // take(1) makes the limiter fire on the first ENDED event, and takeUntil then ends the time
    // updates at that moment.
    val limit = eventsOf(audioPlayer, PlayState.ENDED).take(1)
    return timeUpdates(audioPlayer).takeUntil(limit)
  }

  private class EventSetPredicate(private val only: Array<out PlayState>) : Predicate<PlayState> {
    @Throws(Exception::class)
    override fun test(playerEvent: PlayState): Boolean {
      return listOf(*only).contains(playerEvent)
    }
  }

  private object EndedPredicate : Predicate<PlayState> {
    @Throws(Exception::class)
    override fun test(event: PlayState): Boolean {
      return event == PlayState.ENDED
    }
  }
}

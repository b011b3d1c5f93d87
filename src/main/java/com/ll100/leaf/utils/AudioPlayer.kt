package com.ll100.leaf.utils

import io.reactivex.subjects.PublishSubject

/**
 * Plays audio for the screens. Its state changes go out on eventSubject and the playing position
 * (seconds) on timeUpdateSubject; AudioPlayerEvents reads them on the main thread.
 */
class AudioPlayer {
  val eventSubject: PublishSubject<PlayState> = PublishSubject.create()
  val timeUpdateSubject: PublishSubject<Double> = PublishSubject.create()
}

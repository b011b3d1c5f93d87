/*
 * Declares a playback contract: start, pause and stop control, subjects for progress, prompt text
 * and volume, and an optional duration.
 */
package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.utils.PlayState
import io.reactivex.observables.ConnectableObservable
import io.reactivex.subjects.PublishSubject

interface Playable {
    fun start()
    fun pause()
    fun stop()

    fun progressSubject(): PublishSubject<Int>
    fun promptSubject(): PublishSubject<String>
    fun volume(): PublishSubject<Double>

    /**
     * Connectable: subscribers get no state until connect is called on it.
     */
    fun stateSubject(): ConnectableObservable<PlayState>
    fun getDuration(): Double?
}

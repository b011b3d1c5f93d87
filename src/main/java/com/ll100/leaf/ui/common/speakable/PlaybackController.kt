package com.ll100.leaf.ui.common.speakable

import io.reactivex.Observable

/**
 * One item's playback as its panel drives it.
 */
interface PlaybackController {
    /** Percent of the item played; completes when the item has been played (or skipped). */
    fun progress(): Observable<Int>

    /** Whether the item is playing now; errors when it cannot be played. */
    fun isPlaying(): Observable<Boolean>

    fun start()

    fun pause()

    fun resume()

    /** Ends the item's playback at once. */
    fun finish()
}

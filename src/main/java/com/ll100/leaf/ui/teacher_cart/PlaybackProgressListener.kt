/*
 * Receives playback time ticks and moves the panel's progress against the display duration. When a
 * tick passes the suite's own mediaDuration, it pauses, rewinds and resets the bar; for example,
 * with mediaDuration 30, a tick at 30.5 puts playback back at 0.
 */
package com.ll100.leaf.ui.teacher_cart

import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.utils.AudioPlayer
import io.reactivex.functions.Consumer

class PlaybackProgressListener(private val view: AudioControlPanelView, private val duration:Double, private val mediaDuration: Float?, private val player: AudioPlayer) : Consumer<Double> {

    override fun accept(it: Double) {
        view.updateProgress(it, duration)
        // Past the suite's own duration: pause and rewind to the start
        if (mediaDuration != null && it > mediaDuration) {
            player.pause()
            player.seekTo(0.0)
            view.updateProgress(0.0, duration)
        }
    }
}

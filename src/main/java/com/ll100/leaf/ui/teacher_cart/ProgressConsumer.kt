/*
 * Receives playback times and pushes each to the panel against a fixed duration; when a declared
 * mediaDuration exists and the time passes it, the player is stopped, rewound to zero and the
 * progress shown reset.
 */
package com.ll100.leaf.ui.teacher_cart

import com.ll100.leaf.ui.common.testable.AudioControlPanelView
import com.ll100.leaf.utils.AudioPlayer
import io.reactivex.functions.Consumer

class ProgressConsumer(
    private val audioControlPanelView: AudioControlPanelView,
    private val duration: Double,
    private val mediaDuration: Float?,
    private val player: AudioPlayer
) : Consumer<Double> {
    override fun accept(currentTime: Double?) {
        audioControlPanelView.updateProgress(currentTime, duration)

        if (mediaDuration != null && currentTime!! > mediaDuration) {
            player.stop()
            player.seekTo(0.0)
            audioControlPanelView.updateProgress(0.0, duration)
        }
    }
}

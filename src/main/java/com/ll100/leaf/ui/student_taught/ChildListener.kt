package com.ll100.leaf.ui.student_taught

import com.ll100.leaf.model.MediaTiming

/**
 * Told when the user taps rendered content that carries a media marker (e.g. to seek the audio to
 * that sentence).
 */
interface ChildListener {
    fun onExtraSelected(extra: MediaTiming?)
}

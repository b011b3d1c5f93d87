/*
 * Lets a view observe a recording's progress and volume and end it.
 */
package com.ll100.leaf.ui.common.speakable

import io.reactivex.subjects.PublishSubject

interface RecordingHandle {

    fun progress(): PublishSubject<Int>

    fun volume(): PublishSubject<Double>

    fun stopRecording()
}

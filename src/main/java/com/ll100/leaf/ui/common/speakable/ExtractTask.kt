package com.ll100.leaf.ui.common.speakable

import com.ll100.leaf.model.PronunciationResult
import com.ll100.leaf.model.SpeakableItem
import com.ll100.leaf.vendor.speech.PcmRecording
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File

/**
 * Combines the items' recordings into one M4A file in cacheDir (recording.cachedRecordFile) and
 * makes one result per item, timed on the combined recording. Every item must have a result.
 */
class ExtractTask(
    private val items: List<SpeakableItem>,
    private val recording: PcmRecording,
    private val cacheDir: File
) {
    fun extract(): Observable<List<PronunciationResult>> {
        return Observable.defer {
            recording.recordingDir = cacheDir
            recording.combineM4a()
        }.map {
            var offset = 0.0
            items.mapIndexed { index, item ->
                val itemResult = recording.getItem(index)!!
                // Raw 16 kHz mono 16-bit PCM: 32000 bytes a second.
                val seconds = (itemResult.tmpPcmFile?.length() ?: 0L) / BYTES_PER_SECOND
                val entry = PronunciationResult()
                entry.originPosition = item.position
                entry.originTime = item.time
                entry.originDuration = item.duration
                entry.recordTime = offset
                entry.recordDuration = seconds
                itemResult.fillTo(entry)
                offset += seconds
                entry
            }
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    companion object {
        private const val BYTES_PER_SECOND = 32000.0
    }
}

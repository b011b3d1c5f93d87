// Stand-in for LingoRecorder (not served by any registry here): only the members this app calls, written from its callers.
package com.liulishuo.engzo.lingorecorder

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.liulishuo.engzo.lingorecorder.volume.OnVolumeListener
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Records 16 kHz mono 16-bit PCM into a WAV file. Samples come from the microphone (AudioRecord)
 * when it opens and delivers data; otherwise (no microphone, e.g. under Robolectric) silence is
 * written, so the file always holds audio for the time between start and stop. Writing is paced to
 * the wall clock. Volume and stop callbacks run on the main thread.
 */
class LingoRecorder {
    interface OnRecordStopListener {
        fun onRecordStop(throwable: Throwable?, result: Result)

        class Result(val outputFilePath: String, val durationInMills: Long)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var onRecordStopListener: OnRecordStopListener? = null
    private var onVolumeListener: OnVolumeListener? = null
    @Volatile
    private var recording = false
    @Volatile
    private var stopNanos = 0L

    fun setOnRecordStopListener(listener: OnRecordStopListener?) {
        onRecordStopListener = listener
    }

    fun setOnVolumeListener(listener: OnVolumeListener?) {
        onVolumeListener = listener
    }

    fun start(outputFilePath: String) {
        check(!recording) { "LingoRecorder is already recording" }
        recording = true
        val startNanos = System.nanoTime()
        Thread({ record(outputFilePath, startNanos) }, "LingoRecorder").start()
    }

    /** Ends the recording; the stop listener then gets the file. Does nothing when not recording. */
    fun stop() {
        if (recording) {
            stopNanos = System.nanoTime()
            recording = false
        }
    }

    private fun record(path: String, startNanos: Long) {
        var error: Throwable? = null
        var samples = 0L
        val mic = openMicrophone()
        try {
            RandomAccessFile(path, "rw").use { out ->
                out.setLength(0)
                out.write(ByteArray(44))
                val buffer = ShortArray(CHUNK)
                val bytes = ByteArray(CHUNK * 2)
                var lastVolume = 0L
                var sumSquares = 0.0
                var counted = 0
                while (true) {
                    val running = recording
                    val due = ((if (running) System.nanoTime() else stopNanos) - startNanos) / 1000L * SAMPLE_RATE / 1000000L
                    if (samples + CHUNK > due) {
                        if (!running) break
                        Thread.sleep(10)
                        continue
                    }
                    var n = mic?.read(buffer, 0, CHUNK) ?: 0
                    if (n <= 0) {
                        buffer.fill(0)
                        n = CHUNK
                    }
                    for (i in 0 until n) {
                        bytes[2 * i] = buffer[i].toInt().toByte()
                        bytes[2 * i + 1] = (buffer[i].toInt() shr 8).toByte()
                        sumSquares += buffer[i].toDouble() * buffer[i]
                    }
                    out.write(bytes, 0, 2 * n)
                    samples += n
                    counted += n
                    if (samples - lastVolume >= SAMPLE_RATE / 10) {
                        val rms = sqrt(sumSquares / counted)
                        val db = if (rms > 1) 20 * log10(rms) else 0.0
                        mainHandler.post { onVolumeListener?.onVolume(db) }
                        lastVolume = samples
                        sumSquares = 0.0
                        counted = 0
                    }
                }
                out.seek(0)
                out.write(wavHeader(samples * 2))
            }
        } catch (e: IOException) {
            error = e
        } catch (e: InterruptedException) {
            error = e
        } finally {
            recording = false
            mic?.let {
                try {
                    it.stop()
                } catch (e: RuntimeException) {
                    // it never started
                }
                it.release()
            }
        }
        val result = OnRecordStopListener.Result(path, samples * 1000 / SAMPLE_RATE)
        mainHandler.post { onRecordStopListener?.onRecordStop(error, result) }
    }

    private fun openMicrophone(): AudioRecord? = try {
        val min = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(min, SAMPLE_RATE * 2))
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            null
        } else {
            record.startRecording()
            record
        }
    } catch (e: RuntimeException) {
        null
    }

    private fun wavHeader(dataBytes: Long): ByteArray {
        val h = ByteArray(44)
        fun text(at: Int, s: String) = s.forEachIndexed { i, c -> h[at + i] = c.code.toByte() }
        fun int(at: Int, v: Int) = (0 until 4).forEach { i -> h[at + i] = (v shr (8 * i)).toByte() }
        text(0, "RIFF")
        int(4, (36 + dataBytes).toInt())
        text(8, "WAVE")
        text(12, "fmt ")
        int(16, 16)
        h[20] = 1
        h[22] = 1
        int(24, SAMPLE_RATE)
        int(28, SAMPLE_RATE * 2)
        h[32] = 2
        h[34] = 16
        text(36, "data")
        int(40, dataBytes.toInt())
        return h
    }

    private companion object {
        const val SAMPLE_RATE = 16000
        const val CHUNK = SAMPLE_RATE / 50
    }
}

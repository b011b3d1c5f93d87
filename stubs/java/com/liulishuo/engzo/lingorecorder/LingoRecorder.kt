// Stand-in for LingoRecorder (not served by any registry here): only the members this app calls, written from its callers.
package com.liulishuo.engzo.lingorecorder

import android.os.Handler
import android.os.Looper
import com.liulishuo.engzo.lingorecorder.volume.OnVolumeListener
import java.io.IOException
import java.io.RandomAccessFile
import standin.audio.PacedMicrophone
import standin.audio.PacedMicrophone.SAMPLE_RATE

/**
 * Records the microphone (PacedMicrophone: 16 kHz mono 16-bit PCM, paced to the wall clock) into a WAV file.
 * Volume and stop callbacks run on the main thread.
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
        val mic = PacedMicrophone.open()
        try {
            RandomAccessFile(path, "rw").use { out ->
                out.setLength(0)
                out.write(ByteArray(44))
                samples = PacedMicrophone.record(mic, startNanos, { recording }, { stopNanos },
                    { db -> mainHandler.post { onVolumeListener?.onVolume(db) } }) { bytes, n -> out.write(bytes, 0, n) }
                out.seek(0)
                out.write(wavHeader(samples * 2))
            }
        } catch (e: IOException) {
            error = e
        } catch (e: InterruptedException) {
            error = e
        } finally {
            recording = false
            PacedMicrophone.close(mic)
        }
        val result = OnRecordStopListener.Result(path, samples * 1000 / SAMPLE_RATE)
        mainHandler.post { onRecordStopListener?.onRecordStop(error, result) }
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
}

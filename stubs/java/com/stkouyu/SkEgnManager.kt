// Stand-in for the stkouyu speech-evaluation engine (not served by any registry here): only the members this app calls, written from its callers.
package com.stkouyu

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.stkouyu.listener.OnRecordListener
import com.stkouyu.setting.EngineSetting
import com.stkouyu.setting.RecordSetting
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * The engine. initEngine succeeds when both keys are non-blank. startRecord records raw PCM
 * (16 kHz mono 16-bit; microphone data when AudioRecord delivers it, else silence, paced to the
 * wall clock) until stopRecord, then reports onRecordEnd and the evaluation of that file; evaluate
 * scores an existing WAV/PCM file. AudioScorer derives the scores from the audio and the reference
 * text. Listener calls run on the main thread.
 */
class SkEgnManager private constructor(private val context: Context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    private var initialised = false
    @Volatile
    private var recording = false
    @Volatile
    private var stopNanos = 0L

    fun initEngine(appKey: String?, secretKey: String?, provisionPath: String?, setting: EngineSetting) {
        val listener = setting.initListener
        listener?.onStartInitEngine()
        initialised = !appKey.isNullOrBlank() && !secretKey.isNullOrBlank()
        if (initialised) listener?.onInitEngineSuccess() else listener?.onInitEngineFailed()
    }

    fun startRecord(setting: RecordSetting, listener: OnRecordListener) {
        when {
            !initialised -> post(listener, AudioScorer.error(AudioScorer.ERROR_NOT_INITIALISED, "engine not initialised"))
            recording -> post(listener, AudioScorer.error(AudioScorer.ERROR_BUSY, "already recording"))
            else -> {
                recording = true
                val startNanos = System.nanoTime()
                Thread({ record(setting, listener, startNanos) }, "SkEgnRecord").start()
            }
        }
    }

    fun stopRecord() {
        if (recording) {
            stopNanos = System.nanoTime()
            recording = false
        }
    }

    fun evaluate(audioPath: String, setting: RecordSetting, listener: OnRecordListener) {
        if (!initialised) {
            post(listener, AudioScorer.error(AudioScorer.ERROR_NOT_INITIALISED, "engine not initialised"))
            return
        }
        Thread({ post(listener, AudioScorer.evaluate(audioPath, setting.coreType, setting.refText)) }, "SkEgnEvaluate").start()
    }

    /** Stops any recording and releases the engine; initEngine must run again before use. */
    fun recycle() {
        stopRecord()
        initialised = false
    }

    private fun record(setting: RecordSetting, listener: OnRecordListener, startNanos: Long) {
        val mic = openMicrophone()
        val path: String
        try {
            path = setting.recordFilePath ?: File.createTempFile("skegn", ".pcm", context.cacheDir).absolutePath
            mainHandler.post { listener.onRecordStart() }
            FileOutputStream(path).use { writePcm(mic, it, listener, startNanos) }
        } catch (e: IOException) {
            post(listener, AudioScorer.error(AudioScorer.ERROR_AUDIO, "cannot write audio: ${e.message}"))
            return
        } catch (e: InterruptedException) {
            return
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
        mainHandler.post { listener.onRecordEnd(path) }
        post(listener, AudioScorer.evaluate(path, setting.coreType, setting.refText))
    }

    private fun writePcm(mic: AudioRecord?, out: OutputStream, listener: OnRecordListener, startNanos: Long) {
        val buffer = ShortArray(CHUNK)
        val bytes = ByteArray(CHUNK * 2)
        var samples = 0L
        var lastVolume = 0L
        var sumSquares = 0.0
        var counted = 0
        while (true) {
            val running = recording
            val due = ((if (running) System.nanoTime() else stopNanos) - startNanos) / 1000L * SAMPLE_RATE / 1000000L
            if (samples + CHUNK > due) {
                if (!running) return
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
                mainHandler.post { listener.onRecording(db) }
                lastVolume = samples
                sumSquares = 0.0
                counted = 0
            }
        }
    }

    private fun post(listener: OnRecordListener, json: String) {
        mainHandler.post { listener.onResult(json) }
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

    companion object {
        private const val SAMPLE_RATE = 16000
        private const val CHUNK = SAMPLE_RATE / 50
        private var instance: SkEgnManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): SkEgnManager =
            instance ?: SkEgnManager(context.applicationContext ?: context).also { instance = it }
    }
}

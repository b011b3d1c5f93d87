// Stand-in for the stkouyu speech-evaluation engine (not served by any registry here): only the members this app calls, written from its callers.
package com.stkouyu

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.stkouyu.listener.OnRecordListener
import com.stkouyu.setting.EngineSetting
import com.stkouyu.setting.RecordSetting
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import standin.audio.PacedMicrophone

/**
 * The engine. initEngine succeeds when both keys are non-blank. startRecord records raw PCM
 * from PacedMicrophone until stopRecord, then reports onRecordEnd and the evaluation of that file; evaluate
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
        val mic = PacedMicrophone.open()
        val path: String
        try {
            path = setting.recordFilePath ?: File.createTempFile("skegn", ".pcm", context.cacheDir).absolutePath
            mainHandler.post { listener.onRecordStart() }
            FileOutputStream(path).use { out ->
                PacedMicrophone.record(mic, startNanos, { recording }, { stopNanos },
                    { db -> mainHandler.post { listener.onRecording(db) } }) { bytes, n -> out.write(bytes, 0, n) }
            }
        } catch (e: IOException) {
            post(listener, AudioScorer.error(AudioScorer.ERROR_AUDIO, "cannot write audio: ${e.message}"))
            return
        } catch (e: InterruptedException) {
            return
        } finally {
            recording = false
            PacedMicrophone.close(mic)
        }
        mainHandler.post { listener.onRecordEnd(path) }
        post(listener, AudioScorer.evaluate(path, setting.coreType, setting.refText))
    }

    private fun post(listener: OnRecordListener, json: String) {
        mainHandler.post { listener.onResult(json) }
    }

    companion object {
        private var instance: SkEgnManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): SkEgnManager =
            instance ?: SkEgnManager(context.applicationContext ?: context).also { instance = it }
    }
}

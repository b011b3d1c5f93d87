package com.ll100.leaf.vendor.speech

import android.content.Context
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.JsonCodec
import com.stkouyu.SkEgnManager
import com.stkouyu.listener.OnRecordListener
import com.stkouyu.setting.RecordSetting
import io.reactivex.Observable
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal

/**
 * Records one item with the stkouyu engine into recordingDir and scores it against its text.
 */
class SkEgnEvaluator(private val context: Context, private val recordingDir: File) {

  interface SpeechEvaluatorListener {
    /** The recording stopped. */
    fun onFinished()

    /** About every 100 ms while recording, in dB (0 silence, ~90 full scale). */
    fun onVolume(volume: Double)
  }

  private var listener: SpeechEvaluatorListener? = null

  fun setListener(listener: SpeechEvaluatorListener?) {
    this.listener = listener
  }

  /**
   * Records until stop(), then emits the item's result, its words scored at the given precision.
   * A Chinese text is scored as a Chinese paragraph, one English word as a word, other English as a
   * sentence. The engine has no setting for the grade level.
   */
  fun start(text: String, gradeLevel: Int, precision: BigDecimal, subjectCode: String): Observable<ItemResult> {
    val coreType = when {
      subjectCode == "chinese" -> "para.eval.cn"
      text.trim().contains(" ") -> "sent.eval"
      else -> "word.eval"
    }
    val setting = RecordSetting(coreType, text)
    setting.recordFilePath = FileUtils.createTempFile(".pcm", recordingDir).absolutePath
    return Observable.create<ItemResult> { emitter ->
      SkEgnManager.getInstance(context).startRecord(setting, object : OnRecordListener {
        override fun onRecordStart() = Unit

        override fun onRecording(volumeDb: Double) {
          listener?.onVolume(volumeDb)
        }

        override fun onRecordEnd(audioPath: String) {
          listener?.onFinished()
        }

        override fun onResult(json: String) {
          try {
            val parsed = JSONObject(LeafSkEgnManager.checkResult(json))
            val itemResult = JsonCodec.fromJson(parsed.getString("result"), ItemResult::class.java)
            itemResult.tmpPcmFile = File(parsed.getString("audioPath"))
            itemResult.generate(precision)
            emitter.onNext(itemResult)
            emitter.onComplete()
          } catch (e: Exception) {
            emitter.tryOnError(e)
          }
        }
      })
    }
  }

  fun stop() {
    SkEgnManager.getInstance(context).stopRecord()
  }

  companion object {
    private const val WAV_HEADER_BYTES = 44

    /**
     * Turns a 16 kHz mono WAV recording into the raw PCM the engine and the encoder read, beside
     * it, and returns the new file's path. A file that is not WAV is returned as it is.
     */
    @JvmStatic
    fun evaluate(wavPath: String): String {
      val source = File(wavPath)
      val bytes = source.readBytes()
      if (bytes.size < WAV_HEADER_BYTES || String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF") return wavPath
      val target = File(source.parentFile, source.nameWithoutExtension + ".pcm")
      FileOutputStream(target).use { it.write(bytes, WAV_HEADER_BYTES, bytes.size - WAV_HEADER_BYTES) }
      return target.absolutePath
    }
  }
}

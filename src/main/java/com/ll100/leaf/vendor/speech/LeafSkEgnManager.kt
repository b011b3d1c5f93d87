package com.ll100.leaf.vendor.speech

import android.content.Context
import com.ll100.leaf.model.KeypointWeight
import com.ll100.leaf.utils.FileUtils
import com.stkouyu.SkEgnManager
import com.stkouyu.listener.OnRecordListener
import com.stkouyu.setting.RecordSetting
import io.reactivex.Observable
import org.json.JSONObject

/**
 * Scores recorded files with the stkouyu engine, which must have been initialised. Each call emits
 * the engine's result JSON once; an engine error comes as SkEgnError, a file with less than 0.1 s of
 * audio as NotEnoughDataException.
 */
class LeafSkEgnManager(private val context: Context) {

  /**
   * rank and engineType are passed on by the callers; the engine reads neither for a file.
   */
  fun evaluate(coreType: String, refText: String, rank: Int, path: String, engineType: Int): Observable<String> {
    return Observable.create<String> { emitter ->
      if (FileUtils.fileLength(path) < MIN_AUDIO_BYTES) {
        emitter.tryOnError(NotEnoughDataException("录音时间太短"))
        return@create
      }
      SkEgnManager.getInstance(context).evaluate(path, RecordSetting(coreType, refText), object : OnRecordListener {
        override fun onRecordStart() = Unit

        override fun onRecording(volumeDb: Double) = Unit

        override fun onRecordEnd(audioPath: String) = Unit

        override fun onResult(json: String) {
          try {
            emitter.onNext(checkResult(json))
            emitter.onComplete()
          } catch (e: SkEgnError) {
            emitter.tryOnError(e)
          }
        }
      })
    }
  }

  /**
   * An open question is scored against its reference answers ("|"-separated); without any, against
   * its key points.
   */
  fun evaluateOpen(coreType: String, refText: String, openType: Int, path: String, engineType: Int, keypoints: List<KeypointWeight>?): Observable<String> {
    val reference = if (refText.isBlank()) keypoints.orEmpty().joinToString(" ") { it.keypoint } else refText
    return evaluate(coreType, reference, openType, path, engineType)
  }

  companion object {
    const val MIN_AUDIO_BYTES = 3200L

    /** Returns the JSON when it is a result, throws SkEgnError when it holds an error. */
    @JvmStatic
    fun checkResult(json: String): String {
      val parsed = JSONObject(json)
      if (parsed.has("errId")) {
        throw SkEgnError(parsed.getInt("errId"), parsed.optString("error"))
      }
      return json
    }
  }
}

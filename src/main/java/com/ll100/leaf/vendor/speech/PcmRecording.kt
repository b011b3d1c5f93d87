/*
 * Tracks a fixed number of recorded items by index, each with an ItemResult and a failure count.
 * combineM4a writes every slot's PCM in index order into one temp file and encodes it into
 * another; cleanup deletes these files and each item's PCM, and reset also empties the slots.
 */
package com.ll100.leaf.vendor.speech

import com.ll100.leaf.client.LeafException
import com.ll100.leaf.model.Mappable
import com.ll100.leaf.utils.AudioEncoder
import com.ll100.leaf.utils.FileUtils
import io.reactivex.Observable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.Serializable
import java.math.BigDecimal

class PcmRecording internal constructor(private val size: Int, var recordingDir: File): Serializable, Mappable {

  var items: Array<ItemResult?>
  var mergedRecordFile: File? = null
  var cachedRecordFile: File? = null
  var failedTimes: IntArray
  init {
    items = arrayOfNulls(size)
    failedTimes = IntArray(size, {0})
  }

  fun getItem(index: Int): ItemResult? {
    return items[index]
  }

  fun cleanup() {
    cachedRecordFile?.delete()
    mergedRecordFile?.delete()
    for (item in items) {
      item?.tmpPcmFile?.delete()
    }
  }

  // Concatenates every item's PCM recording into one file and encodes it to M4A.
  @Throws(IOException::class)
  fun combineM4a(): Observable<String> {
    val fileUtils = FileUtils
    mergedRecordFile = fileUtils.createTempFile(".pcm", recordingDir)
    cachedRecordFile = fileUtils.createTempFile(".m4a", recordingDir)

    FileOutputStream(mergedRecordFile!!.absolutePath).use { destination ->
    for (index in 0 until size) {
      // A missing item or PCM file ends the merge with an error Observable; the temp files created
      // above stay until cleanup.
      val file = getItem(index)?.tmpPcmFile ?: return Observable.error(LeafException("录音有误, 请重新跟读!"))

      file.inputStream().use { source ->
        source.copyTo(destination,  DEFAULT_BUFFER_SIZE * 64)
      }
    }
    }

    return convert(mergedRecordFile!!.absolutePath, cachedRecordFile!!.absolutePath)
  }

  companion object {
    fun convert(sourcePath: String, targetPath: String): Observable<String> {
      val audioEncoder = AudioEncoder()
      audioEncoder.inputSampleRate = 16000
      audioEncoder.channels = 1
      audioEncoder.outputSampleRate = 22000
      audioEncoder.sourceFilePath = sourcePath
      audioEncoder.targetFilePath = targetPath

      // Each encoder emission becomes the string OK, so callers see completion but not encoder
      // data.
      return audioEncoder.start().map { _ -> "OK" }
    }
  }

  fun getItemScore(index: Int): Double? {
    return getItem(index)?.score
  }

  fun getItemFluency(index: Int): BigDecimal? {
    // Returns null for an empty slot, but a present item whose fluency was never set throws on
    // read.
    return getItem(index)?.fluency ?: return null
  }

  fun getItemIntegrity(index: Int): BigDecimal? {
    return getItem(index)?.integrity ?: return null
  }

  fun getAccuracy(index: Int): BigDecimal {
    // A missing item or an empty sentence list yields 0, unlike calAccuracy, which yields NaN
    // there.
    val average = getItem(index)?.let { item ->
      item.sentences.takeIf { it.isNotEmpty() }?.map { it.overall }?.average()
    }

    // BigDecimal(Double) keeps the double's exact binary value, so 0.1 gives a long expansion.
    return BigDecimal(average ?: 0.0)
  }

  fun increaseFailedTime(index: Int) {
    failedTimes[index] = failedTimes[index] + 1
  }

  fun putItem(index: Int, item: ItemResult) {
    items[index] = item
  }

  fun reset() {
    cleanup()
    items = arrayOfNulls(size)
    failedTimes = IntArray(size, {0})
  }

  fun toEntryHash(index: Int, position: String): Map<String, Any> {
    val score = getItem(index)?.score
    // Throws NullPointerException when the slot at index is still empty.
    return mapOf(
      "origin_position" to position,
      "score" to score!!,
      "details" to getItem(index)!!.speakableDetails
    )
  }
}

/*
 * Turns per-sentence engine results into a flat list of scored words with an averaged score, then
 * exports them as text, a ReadingSummary or a PronunciationResult. generate must run first;
 * fluency and integrity are lateinit and must be set before toSpeakableInputDetail or fillTo read
 * them.
 */
package com.ll100.leaf.vendor.speech

import com.ll100.leaf.model.Mappable
import com.ll100.leaf.model.PronunciationResult
import com.ll100.leaf.model.ReadingSummary
import com.ll100.leaf.model.WordAccuracy
import com.ll100.leaf.model.WordScore
import com.ll100.leaf.utils.ListStats
import java.io.File
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode

class ItemResult: Serializable, Mappable {
  var score: Double = 0.toDouble()
  var tmpPcmFile: File? = null
  lateinit var fluency: BigDecimal
  lateinit var integrity: BigDecimal
  var speakableDetails: ArrayList<WordScore> = ArrayList()
  var sentences: ArrayList<SentenceResult> = ArrayList()

  fun calAccuracy(): Double {
    // Averages the sentences' overall values; with no sentences, Kotlin's average returns NaN.
    return sentences.map { it.overall }.average()
  }

  @Throws(Exception::class)
  fun generate(precision: BigDecimal) {
    // Appends without clearing speakableDetails, so each call adds the words again.
    for (sentence in sentences) {
      for (detail in sentence.details) {
        val wordScore = WordScore()
        wordScore.word = detail.word
        wordScore.score = detail.getOverall(precision)
        speakableDetails.add(wordScore)
      }
    }

    // Only the empty case sets fluency and integrity; otherwise they keep whatever was assigned
    // earlier.
    if (speakableDetails.isEmpty()) {
      score = 0.0
      fluency = BigDecimal.ZERO
      integrity = BigDecimal.ZERO
    } else {
      score = ListStats.average(speakableDetails) { it.doubleScore!! }
    }
  }

  fun stagingMessage(): String {
    val stringBuffer = StringBuffer()
    for (wordScore in speakableDetails) {
      stringBuffer.append("单词: " + wordScore.word + ", 引擎原分数: " + wordScore.score + "\n")
    }
    return stringBuffer.toString()
  }

  fun toSpeakableInputDetail(): ReadingSummary {
    val inputDetail = ReadingSummary()
    // This divide keeps the scale of fluency, so 87 with scale 0 gives 1, not 0.87.
    inputDetail.fluencyRate = fluency.divide(BigDecimal(100), RoundingMode.HALF_EVEN)
    inputDetail.integrityRate = integrity.divide(BigDecimal(100), RoundingMode.HALF_EVEN)

    for (wordScore in speakableDetails) {
      val wordAccuracyRate = WordAccuracy()
      wordAccuracyRate.word = wordScore.word
      // Keeps at least two decimals: 85 gives 0.85, and 72.5 gives 0.725, rounded half-even to
      // 0.72.
      wordAccuracyRate.accuracyRate = BigDecimal(wordScore.score).let { it.divide(BigDecimal(100), maxOf(it.scale(), 2), RoundingMode.HALF_EVEN) }

      inputDetail.words.add(wordAccuracyRate)
    }
    return inputDetail
  }

  fun fillTo(entry: PronunciationResult) {
    entry.details = speakableDetails
    entry.score = score.toString()
    entry.fluency = fluency
    entry.integrity = integrity
    entry.accuracy = calAccuracy()
  }
}

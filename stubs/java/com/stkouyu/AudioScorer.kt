// Stand-in for the stkouyu speech-evaluation engine (not served by any registry here): only the members this app calls, written from its callers.
package com.stkouyu

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * Scores a recording against its reference text from the audio alone. The audio (WAV, or raw
 * 16 kHz mono 16-bit PCM) is cut into 20 ms frames; a frame is voiced when its RMS amplitude is
 * above 300. Each reference word (an English word, or one Chinese character) is expected to last
 * 200 ms + 40 ms per letter (300 ms per character); the words are laid out one after another from
 * the first voiced frame, stretched when the speech lasts longer, and a word's score is the share
 * of voiced frames in its stretch. integrity = voiced time against 80% of the expected time,
 * fluency = voiced frames within the spoken span (85% counts as full), overall = 0.6 mean word
 * score + 0.2 fluency + 0.2 integrity; all on 0..100. With "|"-separated alternatives the one whose
 * expected length is closest to the voiced time is scored. "recognition" lists the words scoring
 * 60 or more.
 */
internal object AudioScorer {
    const val ERROR_NOT_INITIALISED = 10001
    const val ERROR_AUDIO = 10002
    const val ERROR_BUSY = 10003

    private val TOKEN = Regex("\\p{IsHan}|[A-Za-z0-9']+")
    private val SENTENCE_END = Regex("[.!?;。！？；]+")
    private const val FRAME_MS = 20
    private const val VOICED_RMS = 300.0

    fun error(errId: Int, message: String): String =
        JSONObject().put("errId", errId).put("error", message).toString()

    fun evaluate(audioPath: String, coreType: String, refText: String): String {
        val voiced = try {
            voicedFrames(File(audioPath).readBytes())
        } catch (e: Exception) {
            return error(ERROR_AUDIO, "cannot read audio $audioPath: ${e.message}")
        }
        val voicedCount = voiced.count { it }
        val first = voiced.indexOfFirst { it }
        val last = voiced.indexOfLast { it }
        val reference = refText.split("|").minByOrNull { alternative ->
            abs(tokens(alternative).sumOf { expectedFrames(it) } - voicedCount)
        } ?: ""
        val words = tokens(reference)
        val expected = words.map { expectedFrames(it) }
        val totalExpected = expected.sum()

        val scores = DoubleArray(words.size)
        val starts = LongArray(words.size)
        val ends = LongArray(words.size)
        var fluency = 0.0
        var integrity = 0.0
        if (voicedCount > 0) {
            val span = last - first + 1
            fluency = minOf(100.0, 100.0 * voicedCount / span / 0.85)
            integrity = if (totalExpected == 0) 100.0 else minOf(100.0, 100.0 * voicedCount / (totalExpected * 0.8))
            val scale = if (totalExpected == 0) 1.0 else maxOf(1.0, span.toDouble() / totalExpected)
            var at = first.toDouble()
            for (i in words.indices) {
                val from = Math.round(at).toInt()
                at += expected[i] * scale
                val to = maxOf(from + 1, Math.round(at).toInt())
                val hits = (from until minOf(to, voiced.size)).count { voiced[it] }
                scores[i] = 100.0 * hits / (to - from)
                starts[i] = from.toLong() * FRAME_MS
                ends[i] = to.toLong() * FRAME_MS
            }
        }
        val accuracy = if (words.isEmpty()) fluency else scores.average()
        val overall = if (voicedCount == 0) 0.0 else 0.6 * accuracy + 0.2 * fluency + 0.2 * integrity

        val sentences = JSONArray()
        val recognition = StringBuilder()
        var index = 0
        for (sentence in reference.split(SENTENCE_END)) {
            val sentenceWords = tokens(sentence)
            if (sentenceWords.isEmpty()) continue
            val details = JSONArray()
            val from = index
            for (word in sentenceWords) {
                details.put(JSONObject()
                    .put("word", word)
                    .put("overall", round(scores[index]))
                    .put("start", starts[index])
                    .put("end", ends[index]))
                if (scores[index] >= 60) {
                    if (recognition.isNotEmpty() && word[0].code < 0x80) recognition.append(' ')
                    recognition.append(word)
                }
                index++
            }
            sentences.put(JSONObject()
                .put("sentence", sentence.trim())
                .put("overall", round(scores.copyOfRange(from, index).average()))
                .put("details", details))
        }
        val result = JSONObject()
            .put("overall", round(overall))
            .put("pronunciation", round(accuracy))
            .put("fluency", round(fluency))
            .put("integrity", round(integrity))
            .put("duration", round(voiced.size * FRAME_MS / 1000.0))
            .put("recognition", recognition.toString())
            .put("sentences", sentences)
        return JSONObject()
            .put("coreType", coreType)
            .put("refText", reference)
            .put("audioPath", audioPath)
            .put("result", result)
            .toString()
    }

    private fun tokens(text: String): List<String> = TOKEN.findAll(text).map { it.value }.toList()

    private fun expectedFrames(word: String): Int {
        val han = Character.UnicodeScript.of(word.codePointAt(0)) == Character.UnicodeScript.HAN
        return (if (han) 300 else 200 + 40 * word.length) / FRAME_MS
    }

    private fun round(v: Double): Double = (v * 10).roundToLong() / 10.0

    /** One flag per 20 ms frame of the first channel. */
    private fun voicedFrames(bytes: ByteArray): BooleanArray {
        fun text(at: Int) = String(bytes, at, 4, Charsets.US_ASCII)
        fun int(at: Int) = (0 until 4).sumOf { (bytes[at + it].toInt() and 0xff) shl (8 * it) }
        var rate = 16000
        var channels = 1
        var offset = 0
        var length = bytes.size
        if (bytes.size >= 12 && text(0) == "RIFF" && text(8) == "WAVE") {
            var at = 12
            length = 0
            while (at + 8 <= bytes.size) {
                val size = int(at + 4)
                if (text(at) == "fmt ") {
                    channels = maxOf(1, (bytes[at + 10].toInt() and 0xff) or ((bytes[at + 11].toInt() and 0xff) shl 8))
                    rate = int(at + 12)
                } else if (text(at) == "data") {
                    offset = at + 8
                    length = if (size <= 0 || offset + size > bytes.size) bytes.size - offset else size
                    break
                }
                at += 8 + maxOf(0, size) + (size and 1)
            }
        }
        val frameSamples = maxOf(1, rate * FRAME_MS / 1000)
        val step = 2 * channels
        val frames = length / step / frameSamples
        return BooleanArray(frames) { f ->
            var sum = 0.0
            for (s in 0 until frameSamples) {
                val at = offset + (f * frameSamples + s) * step
                val v = ((bytes[at].toInt() and 0xff) or (bytes[at + 1].toInt() shl 8)).toShort()
                sum += v.toDouble() * v
            }
            sqrt(sum / frameSamples) > VOICED_RMS
        }
    }
}

// Part of the stand-ins for the recorders LingoRecorder and SkEgnManager (not served by any registry here): the
// microphone they both record from, written from their callers.
package standin.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * 16 kHz mono 16-bit PCM from the microphone (AudioRecord) when it opens and delivers data; otherwise (no microphone,
 * e.g. under Robolectric) silence, so a recording always holds audio for the time between its start and stop.
 */
object PacedMicrophone {
    const val SAMPLE_RATE = 16000
    private const val CHUNK = SAMPLE_RATE / 50

    fun open(): AudioRecord? = try {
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

    fun close(mic: AudioRecord?) {
        mic?.let {
            try {
                it.stop()
            } catch (e: RuntimeException) {
                // it never started
            }
            it.release()
        }
    }

    /**
     * Writes little-endian samples through [write], paced to the wall clock from [startNanos], until [recording] turns
     * false, up to the time [stopNanos] then gives; [onVolume] gets the level in dB every tenth of a second. Returns the
     * count of samples written.
     */
    fun record(mic: AudioRecord?, startNanos: Long, recording: () -> Boolean, stopNanos: () -> Long,
               onVolume: (Double) -> Unit, write: (ByteArray, Int) -> Unit): Long {
        val buffer = ShortArray(CHUNK)
        val bytes = ByteArray(CHUNK * 2)
        var samples = 0L
        var lastVolume = 0L
        var sumSquares = 0.0
        var counted = 0
        while (true) {
            val running = recording()
            val due = ((if (running) System.nanoTime() else stopNanos()) - startNanos) / 1000L * SAMPLE_RATE / 1000000L
            if (samples + CHUNK > due) {
                if (!running) return samples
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
            write(bytes, 2 * n)
            samples += n
            counted += n
            if (samples - lastVolume >= SAMPLE_RATE / 10) {
                val rms = sqrt(sumSquares / counted)
                onVolume(if (rms > 1) 20 * log10(rms) else 0.0)
                lastVolume = samples
                sumSquares = 0.0
                counted = 0
            }
        }
    }
}

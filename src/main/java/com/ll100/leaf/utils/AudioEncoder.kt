/*
 * start() wraps encode() in an Observable that runs on the io scheduler. encode() then runs a
 * single loop that alternates two steps: it queues chunks of the source file into a MediaCodec AAC
 * encoder, and it drains encoded buffers into a MediaMuxer. The muxer track is added only when the
 * codec reports its output format. The codec and the muxer are stopped and released in nested
 * finally blocks, so a failure partway through still frees both.
 */
package com.ll100.leaf.utils

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.FileInputStream

/**
 * Encodes raw 16-bit PCM (inputSampleRate, channels) at sourceFilePath to AAC in an M4A file at
 * targetFilePath, at outputSampleRate bits per second. start() emits the target path.
 */
class AudioEncoder : AudioConversionConfig() {
  fun start(): Observable<String> {
    return Observable.fromCallable {
      encode()
      targetFilePath
    }.subscribeOn(Schedulers.io())
  }

  private fun encode() {
    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, inputSampleRate, channels)
    format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
    format.setInteger(MediaFormat.KEY_BIT_RATE, outputSampleRate)
    val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    try {
      codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
      codec.start()
      val muxer = MediaMuxer(targetFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      var track = -1
      try {
        val info = MediaCodec.BufferInfo()
        // Each 16-bit sample takes 2 bytes per channel, so 16000 Hz mono gives 32000 bytes a
        // second.
        val bytesPerSecond = inputSampleRate * channels * 2L
        var bytesRead = 0L
        var inputDone = false
        FileInputStream(sourceFilePath).use { input ->
          while (true) {
            if (!inputDone) {
              val index = codec.dequeueInputBuffer(TIMEOUT_US)
              if (index >= 0) {
                val buffer = codec.getInputBuffer(index)!!
                val bytes = ByteArray(buffer.remaining())
                val count = input.read(bytes)
                // The presentation time is in microseconds and comes from the bytes already
                // queued: after 32000 bytes at 32000 bytes a second, it is 1_000_000.
                val time = bytesRead * 1_000_000 / bytesPerSecond
                // At end of file an empty buffer is queued with the end-of-stream flag, and the
                // loop keeps draining output until a buffer carries that flag.
                if (count <= 0) {
                  codec.queueInputBuffer(index, 0, 0, time, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                  inputDone = true
                } else {
                  buffer.put(bytes, 0, count)
                  codec.queueInputBuffer(index, 0, count, time, 0)
                  bytesRead += count
                }
              }
            }
            val index = codec.dequeueOutputBuffer(info, TIMEOUT_US)
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
              // The muxer can only be started once its track exists, and it must be started before
              // any sample is written.
              track = muxer.addTrack(codec.outputFormat)
              muxer.start()
            } else if (index >= 0) {
              // Codec-config buffers, and any buffers that arrive before the track exists, are
              // released without being written.
              if (track >= 0 && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                muxer.writeSampleData(track, codec.getOutputBuffer(index)!!, info)
              }
              codec.releaseOutputBuffer(index, false)
              if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
          }
        }
      } finally {
        try {
          // A muxer that was never started is only released, not stopped.
          if (track >= 0) muxer.stop()
        } finally {
          muxer.release()
        }
      }
    } finally {
      try {
        codec.stop()
      } finally {
        codec.release()
      }
    }
  }

  companion object {
    private const val TIMEOUT_US = 10_000L
  }
}

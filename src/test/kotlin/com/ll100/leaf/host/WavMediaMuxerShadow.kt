package com.ll100.leaf.host

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * The host's MediaMuxer for audio. Under Robolectric a MediaCodec encoder passes its input through, so an "AAC" track
 * carries the PCM it was given, and Robolectric's own muxer writes those bytes with no container: no player can open
 * the file (ExoPlayer fails with a source error, so a recording's replay never plays). This one writes the samples of
 * the (one) audio track as a 16-bit PCM WAV file with the track's rate and channels, which ExoPlayer recognises by its
 * content whatever the file's name.
 */
@Implements(MediaMuxer::class)
class WavMediaMuxerShadow {
  private lateinit var file: RandomAccessFile
  private var rate = 16000
  private var channels = 1
  private var bytes = 0L

  @Implementation
  fun __constructor__(path: String, format: Int) {
    file = RandomAccessFile(path, "rw")
    file.setLength(0)
    file.write(ByteArray(44))
  }

  @Implementation
  fun addTrack(format: MediaFormat): Int {
    if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    return 0
  }

  @Implementation
  fun start() {
  }

  @Implementation
  fun writeSampleData(track: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
    val sample = ByteArray(info.size)
    buffer.duplicate().apply { position(info.offset) }.get(sample)
    file.write(sample)
    bytes += sample.size
  }

  @Implementation
  fun stop() {
    val h = ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    h.put("RIFF".toByteArray()).putInt((36 + bytes).toInt()).put("WAVEfmt ".toByteArray()).putInt(16)
    h.putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2).putShort((channels * 2).toShort()).putShort(16)
    h.put("data".toByteArray()).putInt(bytes.toInt())
    file.seek(0)
    file.write(h.array())
  }

  @Implementation
  fun release() {
    file.close()
  }
}

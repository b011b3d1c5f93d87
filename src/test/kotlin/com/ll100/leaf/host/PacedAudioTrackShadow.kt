package com.ll100.leaf.host

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import kotlin.math.min

/**
 * The host's AudioTrack plays in real time. Robolectric's own reports every written frame as played at once, so
 * ExoPlayer (which reads its position from the track's playback head) plays a whole file in a moment. Here the head
 * moves at the track's sample rate while the track is playing, and never past the frames written to it.
 */
@Implements(AudioTrack::class)
class PacedAudioTrackShadow : ShadowAudioTrack() {
  @RealObject private lateinit var track: AudioTrack
  private var played = 0.0 // frames
  private var last = System.nanoTime()

  @Implementation
  override fun getPlaybackHeadPosition(): Int {
    val now = System.nanoTime()
    if (track.playState == AudioTrack.PLAYSTATE_PLAYING) played += (now - last) / 1e9 * track.sampleRate
    last = now
    played = min(played, super.getPlaybackHeadPosition().toDouble())
    return played.toInt()
  }

  @Implementation
  override fun flush() {
    super.flush()
    played = 0.0
  }
}

package com.ll100.leaf.utils

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.ll100.leaf.model.Playlist
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Plays audio for the screens. Its state changes go out on eventSubject and the playing position
 * (seconds) on timeUpdateSubject; AudioPlayerEvents reads them on the main thread.
 * Times are in seconds. The player is created on first use and used on the main thread.
 */
class AudioPlayer {
  val eventSubject: PublishSubject<PlayState> = PublishSubject.create()
  val timeUpdateSubject: PublishSubject<Double> = PublishSubject.create()

  var exoPlayer: ExoPlayer? = null
    private set
  var state: PlayState = PlayState.PENDING
    private set
  private var url: String? = null
  private var ticker: Disposable? = null

  private val listener = object : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
      if (isPlaying) {
        changeState(PlayState.PLAYING)
        startTicker()
      } else {
        stopTicker()
        if (state == PlayState.PLAYING && exoPlayer?.playbackState != Player.STATE_ENDED) {
          changeState(PlayState.PAUSED)
        }
      }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
      if (playbackState == Player.STATE_ENDED) {
        stopTicker()
        timeUpdateSubject.onNext(duration())
        changeState(PlayState.ENDED)
      }
    }
  }

  /**
   * Loads uri and emits the state once it can play, then completes. Fails for a null uri or a
   * source that cannot be played.
   */
  fun prepare(context: Context, uri: Uri?): Observable<PlayState> {
    if (uri == null) {
      return Observable.error(AudioPlayerException("没有可播放的音频"))
    }
    return load(context, uri.toString(), listOf(MediaItem.fromUri(uri)))
  }

  /**
   * Loads the playlist's items in order, each under its mediaId, and emits once they can play.
   */
  fun prepare(context: Context, playlist: Playlist): Observable<PlayState> {
    val mediaItems = playlist.items.map { MediaItem.Builder().setMediaId(it.mediaId).setUri(it.sourceUrl()).build() }
    if (mediaItems.isEmpty()) {
      return Observable.error(AudioPlayerException("没有可播放的音频"))
    }
    return load(context, playlist.mediaId(), mediaItems)
  }

  private fun load(context: Context, source: String, mediaItems: List<MediaItem>): Observable<PlayState> {
    return Observable.create<PlayState> { emitter ->
      val player = playerFor(context)
      val readyListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
          if (playbackState == Player.STATE_READY) {
            player.removeListener(this)
            emitter.onNext(state)
            emitter.onComplete()
          }
        }

        override fun onPlayerError(error: PlaybackException) {
          player.removeListener(this)
          emitter.tryOnError(AudioPlayerException(error.message ?: "音频加载失败"))
        }
      }
      // Disposal may come from any thread; the player is used on the main thread only.
      emitter.setCancellable { AndroidSchedulers.mainThread().scheduleDirect { player.removeListener(readyListener) } }
      stopTicker()
      url = source
      changeState(PlayState.PENDING)
      player.addListener(readyListener)
      player.setMediaItems(mediaItems)
      player.prepare()
    }.subscribeOn(AndroidSchedulers.mainThread())
  }

  /**
   * Prepares uri, plays it, and emits ENDED once it has played to the end.
   */
  fun play(context: Context, uri: Uri?): Observable<PlayState> {
    return prepare(context, uri)
      .concatMap {
        val ended = eventSubject.filter { it == PlayState.ENDED }.take(1)
        ended.doOnSubscribe { play() }
      }
  }

  fun play() {
    val player = exoPlayer ?: return
    if (player.playbackState == Player.STATE_ENDED) {
      player.seekTo(0)
    }
    player.play()
  }

  fun pause() {
    exoPlayer?.pause()
  }

  /**
   * Stops at the start; the loaded audio stays, so play() starts it again.
   */
  fun stop() {
    val player = exoPlayer ?: return
    player.pause()
    player.seekTo(0)
    stopTicker()
    if (state != PlayState.PENDING) {
      changeState(PlayState.PAUSED)
    }
  }

  /**
   * Drops the loaded audio; prepare must run again before play.
   */
  fun reset() {
    stopTicker()
    exoPlayer?.stop()
    exoPlayer?.clearMediaItems()
    url = null
    changeState(PlayState.PENDING)
  }

  fun release() {
    stopTicker()
    exoPlayer?.removeListener(listener)
    exoPlayer?.release()
    exoPlayer = null
    url = null
    state = PlayState.PENDING
  }

  /**
   * A null position is ignored.
   */
  fun seekTo(seconds: Double?) {
    if (seconds == null) {
      return
    }
    exoPlayer?.seekTo((seconds * 1000).toLong())
    timeUpdateSubject.onNext(seconds)
  }

  /**
   * 0 until the duration is known.
   */
  fun duration(): Double {
    val millis = exoPlayer?.duration ?: return 0.0
    return if (millis < 0) 0.0 else millis / 1000.0
  }

  fun currentTime(): Double {
    return (exoPlayer?.currentPosition ?: 0L) / 1000.0
  }

  fun currentUrl(): String? = url

  private fun playerFor(context: Context): ExoPlayer {
    return exoPlayer ?: ExoPlayer.Builder(context.applicationContext).build().also {
      it.addListener(listener)
      exoPlayer = it
    }
  }

  private fun changeState(newState: PlayState) {
    state = newState
    eventSubject.onNext(newState)
  }

  private fun startTicker() {
    stopTicker()
    ticker = Observable.interval(200, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
      .subscribe { timeUpdateSubject.onNext(currentTime()) }
  }

  private fun stopTicker() {
    ticker?.dispose()
    ticker = null
  }
}

class AudioPlayerException(message: String) : Exception(message)

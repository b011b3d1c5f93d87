/*
 * Drives one play/pause button, two time labels and a progress bar for a single Suite.
 * bindAudioSuite must run first: it sets the suite, the paper context and the player, and wires
 * the button. The button's tag holds the current PlayState and chooses between pause, resume and a
 * fresh start. A fresh start goes through preparePlayback, which prepares the player and then
 * connects shared state and time-update streams that repaint the button and the progress. All
 * subscriptions sit in one CompositeDisposable, which is cleared on each new preparation and on
 * detach.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.PorterDuff
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Suite
import com.ll100.leaf.ui.common.widget.ItemCell
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.AudioPlayerException
import com.ll100.leaf.utils.DateFormats
import com.ll100.leaf.utils.PlayState
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import kotterknife.bindView

class AudioControlPanelView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
  /**
   * Receives a notice on each reset and every position, in seconds, that passes through
   * updateProgress.
   */
  interface PlaybackListener {
    fun onReset()
    fun onProgress(progress: Double)
  }

  lateinit var paperContext: PaperContext
  private var playbackListener: PlaybackListener? = null

  lateinit var suite: Suite
  lateinit var audioPlayer: AudioPlayer
  lateinit var mediaSourceDetailDialog: SuiteDetailDialog

  val currentTimeTextView: TextView by bindView(R.id.study_textable_current_time)
  val totalTimeTextView: TextView by bindView(R.id.study_textable_total_time)
  val audioControlImageButton: ImageButton by bindView(R.id.homework_textable_control)
  val progressBar: ProgressBar by bindView(R.id.homework_textable_progress)
  val mediaSourceLayout: LinearLayout by bindView(R.id.media_source_layout)

  /**
   * Holds every subscription of the current playback. Clearing it cancels them but still accepts
   * later additions, so the panel can prepare again after a clear.
   */
  private val disposables = CompositeDisposable()

  init {
    LayoutInflater.from(context).inflate(R.layout.homework_audio_control_panel, this)
  }

  override fun onDetachedFromWindow() {
    disposables.clear()
    super.onDetachedFromWindow()
  }

  private fun resetPlayer() {
    resetProgress()

    audioPlayer.reset()
    playbackListener?.onReset()
  }

  /**
   * Resets the player and drops earlier subscriptions so streams from a previous playback stop
   * updating this panel, then builds the new pipeline.
   */
  private fun preparePlayback(answerAudioUrl: String?) {
    audioPlayer.reset()
    disposables.clear()
    val audioDuration = suite.mediaDuration?.toDouble()

    // Both streams are published so nothing reaches the panel until the prepare callback connects
    // them, once the player is ready.
    val stateDisposable =
      AudioPlayerEvents.eventsOf(audioPlayer, PlayState.PLAYING, PlayState.PAUSED, PlayState.ENDED)
        .publish()
    val eventDisposable = AudioPlayerEvents.timeUpdatesUntilEnded(audioPlayer).publish()

    disposables.add(
      eventDisposable.subscribe(
        Consumer { position: Double ->
          if (audioDuration != null && position > audioDuration) {
            // A position past the suite's declared duration stops playback early; with a duration
            // of 30 and a position of 30.2, playback stops and the button returns to its start
            // icon.
            audioPlayer.stop()
            renderIdle()
          } else {
            // The suite's duration is preferred for the total, and the player's own duration is
            // used only when the suite has none.
            updateProgress(position, suite.mediaDuration?.toDouble() ?: audioPlayer.duration())
          }
        },
        Consumer<Throwable> { }
      )
    )

    disposables.add(
      stateDisposable.subscribe(
        Consumer { state: PlayState ->
          when (state) {
            PlayState.PLAYING -> {
              showPlayingState()
            }
            PlayState.PAUSED -> {
              showPausedState()
            }
            PlayState.ENDED, PlayState.PENDING -> {
              showPendingState()
            }
            else -> {
            }
          }
        },
        Consumer<Throwable> { }
      )
    )

    // A null URL is passed on as a null Uri. On success the button is disabled, both streams are
    // connected and play starts; on error the panel returns to idle; disposal re-enables the
    // button.
    val disposable = audioPlayer.prepare(context, answerAudioUrl?.let { Uri.parse(it) })
      .doOnDispose { audioControlImageButton.isEnabled = true }
      .subscribe(
        Consumer {
          audioControlImageButton.isEnabled = false
          disposables.add(stateDisposable.connect())
          disposables.add(eventDisposable.connect())
          audioPlayer.play()
        },
        Consumer {
          renderIdle()
        }
      )
    addToComposite(disposable, disposables)
  }

  fun resetPlayback() {
    audioPlayer.reset()
  }

  var lastCell: ItemCell? = null

  /**
   * Sets the lateinit suite, paper context and player that every other playback method reads. It
   * also builds a non-cancelable detail dialog, tints the button and starts in the pending state.
   */
  @Throws(AudioPlayerException::class)
  fun bindAudioSuite(
    audioSuite: Suite,
    paperContext: PaperContext,
    env: RenderEnv
  ) {
    val answerAudioUrl = audioSuite.mediaUrl
    this.suite = audioSuite
    this.paperContext = paperContext
    this.audioPlayer = paperContext.audioPlayer()
    mediaSourceDetailDialog = SuiteDetailDialog(env)
    mediaSourceDetailDialog.setCancelable(false)

    showPendingState()
    audioControlImageButton.setColorFilter(
      ContextCompat.getColor(context, R.color.default_background_color),
      PorterDuff.Mode.SRC_IN
    )
    // The action comes from the button's tag, not from the player, so every state change must go
    // through the show…State methods that set the tag.
    audioControlImageButton.setOnClickListener {
      val tag = audioControlImageButton.tag

      // 暂停播放
      if (tag == PlayState.PLAYING) {
        showPausedState()
        audioPlayer.pause()
        // 继续播放
      } else if (tag == PlayState.PAUSED) {
        showPlayingState()
        audioPlayer.play()
        // 从头播放
      } else if (tag == PlayState.ENDED || tag == PlayState.PENDING) {
        // A fresh start clears the last cell and moves it back to its first item before preparing
        // playback on the main thread.
        lastCell?.clear()
        lastCell?.setItemIndex(0)
        showPlayingState()
        Observable.just(answerAudioUrl)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe { answerAudioUrl ->
            preparePlayback(answerAudioUrl)
          }
      }
    }

    // 播放器当前的音频与本音频不同时重置播放状态
    if (answerAudioUrl != audioPlayer.currentUrl()) {
      // Both calls reset the player; the second also zeroes the progress display and tells the
      // listener about the reset.
      resetPlayback()
      resetPlayer()
    }
  }

  fun renderIdle() {
    resetProgress()
    showPendingState()
  }

  fun showPausedState() {
    audioControlImageButton.tag = PlayState.PAUSED
    audioControlImageButton.setImageResource(R.drawable.audio_resume_simple)
  }

  fun showPendingState() {
    audioControlImageButton.tag = PlayState.PENDING
    audioControlImageButton.setImageResource(R.drawable.audio_start_simple)
  }

  fun showPlayingState() {
    audioControlImageButton.tag = PlayState.PLAYING
    audioControlImageButton.setImageResource(R.drawable.audio_pause_simple)
  }

  /**
   * Both arguments are asserted non-null despite their nullable types, and seconds are truncated
   * to whole numbers for the labels.
   */
  fun updateProgress(second: Double?, duration: Double?) {
    currentTimeTextView.text = DateFormats.formatDuration(second!!.toLong())
    totalTimeTextView.text = DateFormats.formatDuration(duration!!.toLong())
    // The whole-second check avoids dividing by zero: 15 of 60 seconds gives 25, while any
    // duration under one second leaves the bar at 0.
    if (duration.toInt() > 0) {
      progressBar.progress = ((second / duration) * 100).toInt()
    } else {
      progressBar.progress = 0
    }
    playbackListener?.onProgress(second)
  }

  fun resetProgress() {
    updateProgress(0.0, 0.0)
  }
}

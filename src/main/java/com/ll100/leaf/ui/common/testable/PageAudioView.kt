/*
 * A LinearLayout that plays a Playlist through an AudioPlayer and shows a play, pause or resume
 * button, elapsed and total time, and a percentage progress bar. Callers assign audioPlayer,
 * playlist, onError and env, and optionally paperPageData and the completion callback, before
 * calling bindControls, which wires the button. The first press runs loadDurations, which measures
 * each distinct source URL with a temporary player and then calls startPlayback. startPlayback
 * prepares the shared player, seeks to the first item with more than 3 seconds unplayed according
 * to paperPageData.scores, and plays. Time updates go through observeProgress, which writes each
 * item's position back into scores and turns it into playlist-wide progress.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.graphics.PorterDuff
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.model.MediaSource
import com.ll100.leaf.model.Playlist
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.DateFormats
import com.ll100.leaf.utils.PlayState
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject
import kotterknife.bindView

class PageAudioView(context: Context, attrs: AttributeSet): LinearLayout(context, attrs) {
  init {
    LayoutInflater.from(context).inflate(R.layout.homework_audio_control_panel, this)
  }

  val controlButton: ImageButton by bindView(R.id.homework_textable_control)
  val currentTimeTextView: TextView by bindView(R.id.study_textable_current_time)
  val totalTimeTextView: TextView by bindView(R.id.study_textable_total_time)
  val progressBar: ProgressBar by bindView(R.id.homework_textable_progress)
  val mediaSourceLayout: LinearLayout by bindView(R.id.media_source_layout)

  @set:JvmName("audioPlayerValue")
  lateinit var audioPlayer: AudioPlayer
  @set:JvmName("playlistValue")
  lateinit var playlist: Playlist
  @set:JvmName("onErrorValue")
  lateinit var onError: (Throwable) -> Unit
  @set:JvmName("envValue")
  lateinit var env: RenderEnv
  /**
   * Assigned in bindControls; the media source click handler depends on that having run.
   */
  lateinit var mediaSourceDetailDialog: SuiteDetailDialog
  @set:JvmName("paperPageDataValue")
  var paperPageData: InputAnswerStore? = null
  @set:JvmName("playedCompleteCallbackValue")
  var playedCompleteCallback: (() -> Unit)? = null
  private var compositeDisposable = CompositeDisposable()
  /**
   * Index of the playing item in playlist.items, or -1 when no item matches the player's mediaId.
   */
  var itemIndex: Int = 0
  /**
   * Stays false until loadDurations succeeds, so the first button press measures durations before
   * playing; bindControls clears it again.
   */
  var prepared = false

  fun setAudioPlayer(audioPlayer: AudioPlayer) {
    this.audioPlayer = audioPlayer
  }

  fun setPlaylist(playlist: Playlist) {
    this.playlist = playlist
  }

  fun setOnError(onError: (Throwable) -> Unit) {
    this.onError = onError
  }

  fun setEnv(env: RenderEnv) {
    this.env = env
  }

  fun setPaperPageData(paperPageData: InputAnswerStore?) {
    this.paperPageData = paperPageData
  }

  fun setPlayedCompleteCallback(callback: () -> Unit) {
    playedCompleteCallback = callback
  }

  /**
   * Throws if the player has no exoPlayer or current media item when a time update arrives,
   * because of the !! operators.
   */
  fun observeProgress() {
    AudioPlayerEvents
      .timeUpdates(audioPlayer)
      .subscribe { time ->
        onPlayStateChanged(audioPlayer.state)
        val mediaItem = audioPlayer.exoPlayer!!.currentMediaItem!!
        val mediaItemId = mediaItem.mediaId
        itemIndex = playlist.items.indexOfFirst { it.mediaId == mediaItemId }

        // Sums the durations of the items before the current one, e.g. durations 30, 45 and 20
        // with itemIndex 2 and time 10 give before 75, total 85 of 95, and progress 89.
        val before = playlist.items.foldIndexed(0.0) { index, acc, item ->
          if (index < itemIndex) acc + item.duration() else acc + 0
        }
        // This per-item position is what startPlayback and the button handler later read to decide
        // which items are still unfinished.
        paperPageData?.scores?.set(mediaItemId, time)
        val total = time + before
        updateProgress(total, playlist.items.sumOf { it.duration() })
      }
      .addTo(compositeDisposable)
  }

  fun disableControlButton() {
    controlButton.setEnabled(false)
    controlButton.setClickable(false)
  }

  fun getSuiteDetail(): MediaSource? {
    val paper = paperPageData?.paper
    paper?.build()
    return paper?.findSuiteDetail(playlist)
  }

  fun startPlayback() {
    val items = playlist.items
    if (items.isEmpty()) {
      // An empty playlist only reports an error; the player is left untouched.
      return onError(LeafException("您尚未做答该题"))
    }

    audioPlayer.release()
    showPauseIcon()

    // The old subscriptions are disposed first so that time updates from an earlier run no longer
    // drive this view.
    compositeDisposable.dispose()
    compositeDisposable = CompositeDisposable()

    // publish defers both streams until connect, which happens only after prepare succeeds; their
    // connections are held in compositeDisposable so reset stops them.
    val allUnfinished = AudioPlayerEvents.eventsOf(audioPlayer, PlayState.PLAYING, PlayState.PAUSED, PlayState.ENDED).publish()
    val untilEnded = AudioPlayerEvents.timeUpdatesUntilEnded(audioPlayer).publish()

    observeProgress()
    showPauseIcon()
    audioPlayer.prepare(context, playlist)
      .map { true }
      .doOnComplete {
        controlButton.isEnabled = true
      }
      .subscribe(
        {
          compositeDisposable.add(allUnfinished.connect())
          compositeDisposable.add(untilEnded.connect())
          paperPageData?.let { paperData ->
            val scores = paperData.scores
            // Resume from the first item that still has more than 3 seconds left
            val firstUnfinishedItem = items.firstOrNull { item ->
              val thisScore = item.duration()
              val doneScore = scores[item.mediaId] ?: 0.0
              // For example, a 60-second item with 58 done has 2 left and is skipped, while 50
              // done leaves 10, so playback seeks to that item at position 50.
              thisScore - doneScore > 3
            }
            firstUnfinishedItem?.let { item ->
              val finishedIndex = items.indexOf(item)
              val doneScore = scores[item.mediaId] ?: 0.0
              audioPlayer.seekTo(finishedIndex, doneScore.toLong())
            }
          }
          // With no paperPageData or no unfinished item, playback starts from the beginning.
          audioPlayer.play()
        },
        { throwable ->
          onError(throwable)
          // A failed prepare returns the button to its start icon and zeroes the progress.
          showStartState()
        })
      .addTo(compositeDisposable)
  }

  fun bindControls() {
    prepared = false
    updateProgress(0.0, 0.0)
    controlButton.setColorFilter(
        ContextCompat.getColor(context, R.color.default_background_color),
        PorterDuff.Mode.SRC_IN
    )
    controlButton.setOnClickListener({
      val currentPlayState = audioPlayer.state

      when (currentPlayState) {
        PlayState.PLAYING -> {
          audioPlayer.pause()
          showResumeIcon()
        }
        PlayState.PENDING, PlayState.ENDED -> {
          // Counts the items with more than 3 seconds unplayed; if none remain and a callback is
          // set, the callback runs instead of playback.
          val incompleteItemsCount = playlist.items.count {
            val thisScore = it.duration()
            val doneScore = paperPageData?.scores?.get(it.mediaId) ?: 0.0
            thisScore - doneScore > 3
          }

          val callback = playedCompleteCallback
          if (incompleteItemsCount == 0 && callback != null) {
            callback()
            return@setOnClickListener
          }

          // Once durations are measured, later presses skip loadDurations and play directly.
          if (prepared) {
            startPlayback()
          } else {
            loadDurations()
          }
        }
        PlayState.PAUSED -> {
          audioPlayer.play()
          showPauseIcon()
        }
        else -> {}
      }
    })

    showStartState()

    mediaSourceDetailDialog = SuiteDetailDialog(env)
    val suiteDetail = getSuiteDetail()
    val formattedMediaSource = suiteDetail?.formattedMediaSource
    // Hides the source row when the paper has no suite detail or its formatted source is empty.
    if (formattedMediaSource == null || formattedMediaSource.isEmpty()) {
      mediaSourceLayout.visibility = View.GONE
    } else {
      mediaSourceLayout.visibility = View.VISIBLE
      mediaSourceLayout.setOnClickListener {
        mediaSourceDetailDialog.show()
        mediaSourceDetailDialog.renderContent(formattedMediaSource, -1)
      }
    }
  }

  fun loadDurations() {
    val items = playlist.items

    // distinct lets a URL shared by several items be measured only once.
    val urls = items.map { it.sourceUrl() }.distinct()
    // Lets the next url through only after the previous one has been measured
    val semaphore = BehaviorSubject.createDefault(1)

    Observable.zip(Observable.fromIterable(urls), semaphore, BiFunction<String, Int, String> { url, _ -> url })
      .flatMap { url ->
        val player = AudioPlayer()

        player.prepare(context, Uri.parse(url.toString()))
          .doOnError { player.release() }
          .map {
            val duration = player.duration()
            player.release()
            semaphore.onNext(1)
            url to duration
          }
      }
      .reduce(HashMap<String, Double>()) { result, pair ->
        result.put(pair.first, pair.second)
        result
      }
      .subscribe({ urlToDuration ->
        items.forEach { item ->
          if (item.loadedDuration == null) {
            item.loadedDuration = urlToDuration[item.sourceUrl()]
          }
        }
        prepared = true
        startPlayback()
      }, onError)
  }

  /**
   * ENDED goes back to the start state, which also zeroes the displayed progress.
   */
  fun onPlayStateChanged(event: PlayState?) {
    when (event) {
      PlayState.PLAYING -> showPauseIcon()
      PlayState.PAUSED -> showResumeIcon()
      PlayState.ENDED -> showStartState()
      else -> {}
    }
  }

  fun showResumeIcon() {
    // The tag mirrors the icon shown; the click handler decides by audioPlayer.state, not by this
    // tag.
    controlButton.tag = PlayState.PAUSED
    controlButton.setImageResource(R.drawable.audio_resume_simple)
  }

  fun showStartState() {
    controlButton.tag = PlayState.PENDING
    updateProgress(0.0, 0.0)
    controlButton.setImageResource(R.drawable.audio_start_simple)
  }

  fun showPauseIcon() {
    controlButton.tag = PlayState.PLAYING
    controlButton.setImageResource(R.drawable.audio_pause_simple)
  }

  /**
   * Null arguments throw. A total below 1 truncates to 0, and that case sets the bar to 0 rather
   * than dividing; e.g. 30 of 120 gives 25.
   */
  fun updateProgress(seconds: Double?, totalSeconds: Double?) {
    currentTimeTextView.text = DateFormats.formatDuration(seconds!!.toLong())
    totalTimeTextView.text = DateFormats.formatDuration(totalSeconds!!.toLong())
    if (totalSeconds.toInt() > 0) {
      val totalProgress = (seconds / totalSeconds) * 100
      progressBar.progress = totalProgress.toInt()
    } else {
      progressBar.progress = 0
    }
  }

  fun reset() {
    // Disposing stops progress and event subscriptions before the player is released, so no stale
    // update reaches the view afterwards.
    compositeDisposable.dispose()
    compositeDisposable = CompositeDisposable()
    controlButton.setEnabled(true)
    itemIndex = 0
    audioPlayer.release()
    showResumeIcon()
    updateProgress(0.0, 0.0)
  }
}

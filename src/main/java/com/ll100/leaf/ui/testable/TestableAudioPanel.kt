/*
 * Plays one audio URL inside a panel that has a control button, a status line and a progress bar.
 * load() stops the player, resets the view and stores a replay action, and a tap anywhere on the
 * panel runs whatever clickAction holds at that moment. startPlayback subscribes to published
 * state and time streams, prepares the player, and connects those streams and plays only after
 * preparation succeeds. Each state event redraws the panel and rebinds clickAction to pause,
 * resume or replay. Detaching clears the subscriptions, releases the player and returns the panel
 * to its ended state.
 */
package com.ll100.leaf.ui.testable

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import com.ll100.bang_speak.R.drawable as Drawables
import com.ll100.bang_speak.R.id as Ids
import com.ll100.bang_speak.R.layout as Layouts
import kotterknife.bindView
import com.ll100.leaf.utils.AudioPlayer
import io.reactivex.disposables.CompositeDisposable
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.PlayState

class TestableAudioPanel : RelativeLayout {
    /**
     * Holds only the current playback's subscriptions. startPlayback and onDetachedFromWindow
     * clear it, so an earlier playback can no longer update the view.
     */
    private val disposables = CompositeDisposable()
    /**
     * Public and replaceable; onDetachedFromWindow releases whichever player is assigned here at
     * that moment.
     */
    var audioPlayer = AudioPlayer()

    constructor(context: Context?) : super(context) {
        val layout = Layouts.panel_audio_testable
        LayoutInflater.from(context).inflate(layout, this)
        // The `!!` throws if the view is built with a null context. The start drawable is shown
        // before load() is ever called.
        controlButton.background = ContextCompat.getDrawable(context!!, Drawables.audio_start)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        val layout = Layouts.panel_audio_testable
        LayoutInflater.from(context).inflate(layout, this)
        controlButton.background = ContextCompat.getDrawable(context!!, Drawables.audio_start)
    }

    /**
     * Looked up by id on first access, which works because both constructors inflate the layout
     * into this view first.
     */
    val controlButton: ImageButton by bindView(Ids.homework_audio_control)
    val statusTextView: TextView by bindView(Ids.status_text)
    val progressBar: ProgressBar by bindView(Ids.repeat_text_monitor_progress)

    override fun onDetachedFromWindow() {
        disposables.clear()
        audioPlayer.release()
        showEndedState()
        // If the panel is attached again, the first tap starts the audio over from the beginning.
        clickAction = { replayAction() }
        super.onDetachedFromWindow()
    }

    // 从头加载并播放当前音频
    private var replayAction: () -> Unit = {}
    // 点击面板时执行的动作，随播放状态切换
    private var clickAction: () -> Unit = {}

    /**
     * Uses the stored audioPlayer for one playback. The progress callback receives each time
     * update, and the panel's look and clickAction follow the player's state events.
     */
    private fun startPlayback(audioUrl: Uri, progressCallback: (Double) -> Unit) {
        disposables.clear()
        // publish() lets subscribers attach now, but no events flow until connect() is called once
        // prepare succeeds.
        val events = AudioPlayerEvents.eventsOf(audioPlayer, PlayState.PLAYING, PlayState.PAUSED, PlayState.ENDED).publish()
        val timeUpdates = AudioPlayerEvents.timeUpdates(audioPlayer).publish()

        disposables.add(
            timeUpdates.subscribe({
                progressCallback(it)
                // Example: at 30.0 of a 120.0 duration, 30 / 120 * 100 gives 25.
                progressBar.progress = (it / audioPlayer.duration() * 100).toInt()
            }, {})
        )

        disposables.add(
            events.subscribe({
                when (it) {
                    PlayState.PLAYING -> {
                        showPlayingState()
                        clickAction = { audioPlayer.pause() }
                    }
                    PlayState.PAUSED -> {
                        showPausedState()
                        clickAction = { audioPlayer.play() }
                    }
                    PlayState.ENDED -> {
                        showEndedState()
                        clickAction = { replayAction() }
                    }
                    else -> {}
                }
            }, {
                // An error on the state stream is treated as the end of playback, so the next tap
                // replays.
                showEndedState()
                clickAction = { replayAction() }
            })
        )

        // clickAction still holds the replay action until a PLAYING event arrives. A tap during
        // preparation calls startPlayback again, and its disposables.clear() drops this prepare
        // subscription.
        showPlayingState()
        disposables.add(
            audioPlayer
                .prepare(context, audioUrl)
                .subscribe({
                    // The Disposables returned by connect() go into disposables, so clear() also
                    // disconnects the shared streams.
                    disposables.add(events.connect())
                    disposables.add(timeUpdates.connect())
                    audioPlayer.play()
                }, {
                    // clickAction is left as the replay action, so another tap prepares the audio
                    // again.
                    showEndedState()
                })
        )
    }

    private fun showEndedState() {
        progressBar.progress = 0
        statusTextView.text = "点击按钮播放"
        controlButton.background = ContextCompat.getDrawable(context, Drawables.audio_start)
        // The tag records the drawn state. The public show* methods below set neither the tag nor
        // clickAction.
        controlButton.tag = PlayState.ENDED
    }

    private fun showPausedState() {
        statusTextView.text = "点击继续播放"
        controlButton.background = ContextCompat.getDrawable(context, Drawables.audio_resume)
        controlButton.tag = PlayState.PAUSED
    }

    private fun showPlayingState() {
        statusTextView.text = "点击暂停播放"
        controlButton.background = ContextCompat.getDrawable(context, Drawables.audio_pause)
        controlButton.tag = PlayState.PLAYING
    }

    fun showReadyState() {
        progressBar.progress = 0
        statusTextView.text = "点击开始播放"
        controlButton.background = ContextCompat.getDrawable(context, Drawables.audio_start)
    }

    fun showResumeHint() {
        statusTextView.text = "点击继续播放"
        controlButton.background = ContextCompat.getDrawable(context, Drawables.audio_resume)
    }

    fun showPlayingHint() {
        statusTextView.text = "点击暂停播放"
        controlButton.background = ContextCompat.getDrawable(context, Drawables.audio_pause)
    }

    fun updateProgress(current: Double?, duration: Double?) {
        // Either argument being null throws. With 0.0 and 0.0 the division gives NaN, and
        // NaN.toInt() is 0.
        progressBar.progress = (current!! / duration!! * 100).toInt()
    }

    fun load(audioUrl: String, callback: (progress: Double) -> Unit = { }) {
        audioPlayer.stop()
        showReadyState()
        // 0.0 / 0.0 is NaN, which toInt() turns into 0, so the bar starts empty.
        updateProgress(0.0, 0.0)

        controlButton.background = ContextCompat.getDrawable(context, Drawables.audio_start)
        // The listener goes on the whole panel, not just the button. Because it calls through
        // clickAction, later rebinding takes effect without setting a new listener.
        setOnClickListener { clickAction() }

        // Captures the URL and callback, so every replay parses the same string with toUri.
        replayAction = { startPlayback(audioUrl.toUri(), callback) }
        clickAction = { replayAction() }
    }
}

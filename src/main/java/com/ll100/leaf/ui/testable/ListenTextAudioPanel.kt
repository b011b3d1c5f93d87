/*
 * A single button plays, pauses, resumes and restarts an AudioPlayer, with a progress bar and
 * prompt text. bindAudio must run first. It stores playAction, which starts playback, and points
 * resetAction at it; every click runs resetAction. startPlayback then rewires resetAction from
 * player events: PLAYING makes the next click pause, PAUSED makes it resume, and ENDED either
 * shows the submit prompt in testing mode or makes the next click replay. Every subscription is
 * kept in one CompositeDisposable, which is cleared before each new playback and on detach.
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
import com.ll100.bang_speak.R
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.PlayState
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import kotterknife.bindView

class ListenTextAudioPanel @JvmOverloads constructor(context: Context?, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    private val disposables = CompositeDisposable()
    /**
     * Both actions do nothing until bindAudio replaces them.
     */
    private var playAction: () -> Unit = {}
    private var resetAction: () -> Unit = {}

    init {
        LayoutInflater.from(context).inflate(R.layout.listen_text_audio_panel, this)
    }

    val controlButton: ImageButton by bindView(R.id.homework_audio_control)

    val progressBar: ProgressBar by bindView(R.id.repeat_text_monitor_progress)

    val monitorPromptText: TextView by bindView(R.id.repeat_text_monitor_prompt)

    private fun startPlayback(
        audioUrl: String,
        audioPlayer: AudioPlayer?,
        testing: Boolean,
        reportFinished: () -> Unit,
        secondCallback: (Double) -> Unit
    ) {
        // Dropping the previous subscriptions keeps an earlier playback from rewriting resetAction
        // or the progress bar.
        disposables.clear()
        audioPlayer?.stop()
        // shared streams, connected only once the audio has been prepared
        val eventsObservable = AudioPlayerEvents.eventsOf(audioPlayer!!, PlayState.PLAYING, PlayState.PAUSED, PlayState.ENDED).publish()
        val timeUpdatesObservable = AudioPlayerEvents.timeUpdatesUntilEnded(audioPlayer).publish()

        disposables.add(timeUpdatesObservable.subscribe({
            secondCallback(it)
            // Progress is a percentage of duration: a time of 30 with a duration of 120 gives 25.
            progressBar.progress = (it / audioPlayer.duration() * 100).toInt()
        }, {}))

        disposables.add(eventsObservable.subscribe(object : Consumer<PlayState> {
            override fun accept(state: PlayState) {
                when (state) {
                    PlayState.PLAYING -> {
                        showPausePrompt()
                        resetAction = { audioPlayer.pause() }
                    }
                    PlayState.PAUSED -> {
                        showResumePrompt()
                        resetAction = { audioPlayer.play() }
                    }
                    PlayState.ENDED -> {
                        // reportFinished runs at the end in both modes; only the prompt and the
                        // next click differ.
                        if (testing) {
                            showSubmitPrompt()
                        } else {
                            showStopped()
                            resetAction = { playAction() }
                        }
                        reportFinished()
                    }
                    else -> {
                    }
                }
            }
        }, object : Consumer<Throwable> {
            override fun accept(t: Throwable) {
                // A failure on the event stream returns the panel to its stopped state, so the
                // next click starts playback again.
                showStopped()
                resetAction = { playAction() }
            }
        }))

        // The pause icon shows while preparing. The button stays disabled from playAction until
        // doFinally re-enables it, on both success and error.
        showPausePrompt()
        val uri = Uri.parse(audioUrl)
        disposables.add(
            audioPlayer.prepare(context, uri)
                .doFinally {
                    controlButton.setEnabled(true)
                }.subscribe(object : Consumer<Any> {
                    override fun accept(t: Any) {
                        // The connections go into disposables, so clear() also stops the shared
                        // streams.
                        disposables.add(eventsObservable.connect())
                        disposables.add(timeUpdatesObservable.connect())
                        audioPlayer.play()
                    }
                }, object : Consumer<Throwable> {
                    override fun accept(t: Throwable) {
                        // Shows the stopped state when prepare fails.
                        showStopped()
                    }
                })
        )
    }

    /**
     * shouldRepeatFirstPlay is passed as the testing flag, and onProgress receives every time
     * update.
     */
    fun bindAudio(mediaUrl: String?, audioPlayer: AudioPlayer, shouldRepeatFirstPlay: Boolean, onSubmit: () -> Unit, onProgress: (Double) -> Unit = {}) {
        controlButton.setOnClickListener {
            resetAction()
        }

        // Disabling the button stops a second click from starting another playback while one is
        // being prepared; mediaUrl must be non-null by then.
        playAction = {
            controlButton.isEnabled = false
            startPlayback(mediaUrl!!, audioPlayer, shouldRepeatFirstPlay, onSubmit, onProgress)
        }

        resetAction = { playAction() }
    }

    /**
     * Clearing the subscriptions and resetting the actions means that after re-attaching, a click
     * starts a fresh playback.
     */
    override fun onDetachedFromWindow() {
        disposables.clear()
        showStopped()
        resetAction = { playAction() }
        super.onDetachedFromWindow()
    }

    /**
     * Only binds the panel, with a no-op progress callback; playback starts on the first click.
     */
    fun playAudio(mediaUrl: String?, audioPlayer: AudioPlayer, shouldRepeatFirstPlay: Boolean, onSubmit: () -> Unit) {
        bindAudio(mediaUrl, audioPlayer, shouldRepeatFirstPlay, onSubmit)
    }

    /**
     * Zeroes the progress bar and shows the start icon.
     */
    fun showStopped() {
        progressBar.progress = 0
        monitorPromptText.text = "点击按钮开始播放"
        controlButton.setImageResource(R.drawable.audio_start_simple)
    }

    fun showResumePrompt() {
        monitorPromptText.text = "点击按钮继续播放"
        controlButton.setImageResource(R.drawable.audio_resume_simple)
    }

    fun showPausePrompt() {
        monitorPromptText.text = "点击按钮暂停播放"
        controlButton.setImageResource(R.drawable.audio_pause_simple)
    }

    /**
     * Zeroes the progress bar and turns the button into a submit arrow.
     */
    fun showSubmitPrompt() {
        progressBar.progress = 0
        monitorPromptText.text = "请点击按钮提交成绩"
        controlButton.setImageResource(R.drawable.ic_arrow_up)
    }
}

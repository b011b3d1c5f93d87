/*
 * A playback stage that plays one audio URL on the controller's player and advances the controller
 * when playback ends or reaches durationSeconds. start subscribes to play/pause taps, shows the
 * playing prompt and calls preparePlayback. preparePlayback stops the player, disables the button
 * while loading and, on success, calls bindPlayer and then starts playing. bindPlayer keeps the
 * progress bar and prompts in sync and calls nextStage. Every subscription is added to the
 * inherited disposables composite.
 */
package com.ll100.leaf.ui.common.testable

import android.net.Uri
import android.view.View
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel.ButtonState
import com.ll100.leaf.utils.PlayState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

open class PlayAudioState(private val url: String, val durationSeconds: Double) :
    ControllerBase() {
    /**
     * Widens a Float duration to Double.
     */
    constructor(url: String, durationSeconds: Float) : this(url, durationSeconds.toDouble())

    override fun start(controller: TestablePageFragment) {
        val disposable = panel.actionButtonTap(ButtonState.play, ButtonState.pause)
            .subscribe(object : Consumer<ButtonState?> {
                override fun accept(button: ButtonState?) {
                    // The audio is not loaded yet, so a tap prepares it instead of toggling playback
                    if (controller.player.state == PlayState.PENDING) {
                        preparePlayback(controller)
                        return
                    }
                    // The button tag names the action the tap asks for: a play tag resumes
                    // playback, a pause tag pauses it.
                    when (button) {
                        ButtonState.play -> controller.player.play()
                        ButtonState.pause -> controller.player.pause()
                        else -> {}
                    }
                }
            })
        disposable.addToComposite(disposables)
        // The playing prompt is shown before preparation finishes; an error later swaps it for the
        // idle prompt.
        showPlayingPrompt()
        preparePlayback(controller)
    }

    override fun stop(controller: TestablePageFragment) {
        super.stop(controller)
        // The player is stopped after the base stop so audio does not continue once the stage is
        // left.
        controller.player.stop()
    }

    fun showPlayingPrompt() {
        panel.setPromptText("正在播放")
        panel.setButtonTag(ButtonState.pause)
    }

    fun showIdlePrompt() {
        // Hides the counter and resets the panel with the start prompt, putting the button back to
        // its play action.
        panel.evaluatorCount.visibility = View.GONE
        panel.resetWithPrompt("点击按钮开始播放")
        panel.setButtonTag(ButtonState.play)
    }

    fun showPausedPrompt() {
        panel.setPromptText("点击按钮继续播放")
        panel.setButtonTag(ButtonState.play)
    }

    fun bindPlayer(controller: TestablePageFragment) {
        // Progress ticks are moved to the main thread because they update the panel; each
        // successful prepare calls this again and adds fresh subscriptions to the same composite.
        val timeDisposable = controller.player.timeUpdateSubject
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<Double?> {
                override fun accept(seconds: Double?) {
                    panel.updateProgress(seconds!!, durationSeconds)
                    // Move on once the allotted duration has been played
                    if (durationSeconds <= seconds) {
                        controller.nextStage()
                    }
                }
            })
        timeDisposable.addToComposite(disposables)
        val eventDisposable = controller.player.eventSubject
            .subscribe(object : Consumer<PlayState?> {
                override fun accept(state: PlayState?) {
                    when (state) {
                        PlayState.PLAYING -> showPlayingPrompt()
                        PlayState.PAUSED -> showPausedPrompt()
                        // A natural end of the audio also advances, even if durationSeconds was
                        // never reached.
                        PlayState.ENDED -> controller.nextStage()
                        else -> {}
                    }
                }
            }, object : Consumer<Throwable> {
                override fun accept(error: Throwable) {
                    controller.activity.alertError(error)
                    showIdlePrompt()
                }
            })
        eventDisposable.addToComposite(disposables)
    }

    fun preparePlayback(controller: TestablePageFragment) {
        // Any current audio is stopped before the new source is loaded.
        controller.player.stop()
        panel.evaluatorControlButton.setEnabled(false)
        val disposable = controller.player
            .prepare(controller.activity, Uri.parse(url))
            .doFinally(object : Action {
                @Throws(Exception::class)
                override fun run() {
                    panel.evaluatorControlButton.setEnabled(true)
                }
            })
            .subscribe(object : Consumer<Any?> {
                override fun accept(result: Any?) {
                    // The listeners are bound before play() so the first PLAYING event and time
                    // updates reach them.
                    bindPlayer(controller)
                    controller.player.play()
                }
            }, object : Consumer<Throwable> {
                override fun accept(error: Throwable) {
                    controller.activity.alertError(error)
                    showIdlePrompt()
                }
            })
        disposable.addToComposite(disposables)
    }
}

/*
 * Shows a preview of a courseware item: it fetches the item's media by token, shows either an
 * audio player bar or a video view, and renders the item's formatted text content into a
 * container. setupViews reads the courseware argument and calls loadCourseware, which picks one
 * request by the courseware's runtime type; every request's result flows into showMedia. Audio
 * playback is driven by a small state machine: each tap on the control button runs completeAction,
 * which player state events reassign to pause, resume or re-prepare. All playback subscriptions
 * share one CompositeDisposable, which onDestroyView clears after releasing the player.
 */
package com.ll100.leaf.ui.teacher_workout

import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.ll100.bang_speak.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ReferenceByTokenRequest
import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.client.TeacherListenTextRequest
import com.ll100.leaf.model.SpeechText
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.model.ListenText
import com.ll100.leaf.model.RepeatText
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Reference
import com.ll100.leaf.model.MediaType
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderListView
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.DateFormats
import com.ll100.leaf.utils.JsonCodec
import com.ll100.leaf.utils.PlayState
import com.ll100.common.layout.ActivityLayout
import kotterknife.bindView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import org.jetbrains.anko.dip
import androidx.core.content.ContextCompat

@ActivityLayout(R.layout.dialog_unittext_publish_preview)
class MediaPreviewDialog: BaseFragment() {
    /**
     * Set from the fragment arguments in setupViews; reading it before then throws because it is
     * lateinit.
     */
    lateinit var courseware: Courseware2
    var audioPlayer: AudioPlayer? = null
        private set

    val container: LinearLayout by bindView(R.id.content_layout)
    val audioLayout: LinearLayout by bindView(R.id.audio_layout)
    val controlButton: ImageButton by bindView(R.id.study_textable_control)
    val progressBar: ProgressBar by bindView(R.id.homework_textable_progress)
    val currentTextview: TextView by bindView(R.id.study_textable_current_time)
    val durationTextView: TextView by bindView(R.id.study_textable_total_time)
    val videoView: CommonVideoView by bindView(R.id.reference_video_view)

    private val disposables = CompositeDisposable()
    /**
     * Re-prepares playback from scratch; replaced in setupAudio once an audio URL is known.
     */
    private var resetAction: () -> Unit = EmptyCallback
    /**
     * What the next tap on the control button does; playback state events swap it among pause,
     * play and restart.
     */
    private var completeAction: () -> Unit = EmptyAction

    @Throws(AccountInvalidException::class)
    override fun setupViews() {
        super.setupViews()

        // Requires a Courseware2 stored under "courseware" in the arguments; the cast fails
        // otherwise.
        courseware = arguments?.getSerializable("courseware") as Courseware2

        val window = userBaseActivity.window
        val decorView = window.decorView
        // Pads the container's bottom by the system window inset so the text is not drawn under
        // the system bars; the insets are returned unchanged, and onDestroyView removes this
        // listener.
        decorView.setOnApplyWindowInsetsListener { _, windowInsets ->
            container.setPadding(container.paddingLeft, container.paddingTop, container.paddingRight, windowInsets.systemWindowInsetBottom)
            windowInsets
        }

        loadCourseware()
    }

    fun loadCourseware() {
        // Courseware of any other type loads nothing and leaves the media views as the layout set
        // them.
        if (courseware is Reference) {
            loadGraphicMedia()
        } else if (courseware is ListenText) {
            loadSentenceMedia()
        } else if (courseware is RepeatText) {
            loadImageMedia()
        } else if (courseware is SpeechText) {
            loadAudioMedia()
        }
    }

    /**
     * The four loaders differ only in request class and its set-up call; each sends the courseware
     * token, handles the result on the main thread and reports failures through alertError.
     */
    private fun loadGraphicMedia() {
        val request = ReferenceByTokenRequest()
        request.initRequest()
        request.setToken(courseware.token)
        userBaseActivity.executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ media ->
                showMedia(media.mediaUrl, media.mediaType, media.formattedContentRaw)
            }) { userBaseActivity.alertError(it) }
    }

    private fun loadSentenceMedia() {
        val request = TeacherListenTextRequest()
        request.configureRequest()
        request.setToken(courseware.token)
        userBaseActivity.executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ block ->
                showMedia(block.mediaUrl, block.mediaType, block.formattedContentRaw)
            }) { userBaseActivity.alertError(it) }
    }

    private fun loadImageMedia() {
        val request = RepeatTextRequest()
        request.initRequest()
        request.setToken(courseware.token)
        userBaseActivity.executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ item ->
                showMedia(item.mediaUrl, item.mediaType, item.formattedContentRaw)
            }) { userBaseActivity.alertError(it) }
    }

    private fun loadAudioMedia() {
        val request = SpeechTextRequest()
        request.prepare()
        request.setToken(courseware.token)
        userBaseActivity.executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ result ->
                showMedia(result.mediaUrl, result.mediaType, result.formattedContentRaw)
            }) { userBaseActivity.alertError(it) }
    }

    private fun showMedia(mediaUrl: String?, mediaType: MediaType, formattedContentRaw: String) {
        when (mediaType) {
            MediaType.audio -> {
                videoView.visibility = View.GONE
                audioLayout.visibility = View.VISIBLE
                // A null URL is passed on as is; setupAudio then hides the audio bar.
                setupAudio(mediaUrl)
            }
            MediaType.video -> {
                audioLayout.visibility = View.GONE
                videoView.visibility = View.VISIBLE
                setupVideo(mediaUrl)
            }
            else -> {
                // Any other media type shows neither player, only the text.
                videoView.visibility = View.GONE
                audioLayout.visibility = View.GONE
            }
        }

        // Cleared first so a repeated call does not stack a second copy of the content.
        container.removeAllViews()
        // The TypeToken keeps the List<ContentNode2> element type that generics erase at runtime,
        // so the JSON parses into content nodes.
        val type = object : TypeToken<List<ContentNode2>>() {}.type
        val blocks = JsonCodec.fromJson<List<ContentNode2>>(formattedContentRaw, type)
        // Posted so it runs after layout, when measuredWidth is known; the text width is that
        // width less 20dp, e.g. a 1080px container at 3x density gives 1020px.
        container.post {
            val segment = TextProps(17f, 17f, container.measuredWidth - userBaseActivity.dip(20), -1, ContextCompat.getColor(userBaseActivity, R.color.text_primary_color))
            renderBlocks(blocks, segment)
        }
    }

    fun renderBlocks(formattedContent: List<ContentNode2>, props: TextProps) {
        // A fresh renderer is built on each call and draws the nodes into container.
        val renderListView = RenderListView(RenderEnv(userBaseActivity, userBaseActivity.store))
        renderListView.render(formattedContent, props, container, null)
    }

    private fun setupAudio(audioUrl: String?) {
        // Without a URL there is nothing to play, so the audio bar is hidden and the button gets
        // no handler.
        if (audioUrl == null) {
            audioLayout.visibility = View.GONE
            return
        }

        // One player is made per setupAudio call and reused by every later preparePlayback.
        audioPlayer = AudioPlayer()
        // The listener reads completeAction at tap time, so later reassignments take effect
        // without registering it again.
        controlButton.setOnClickListener { completeAction() }
        // Disables the button while preparing so a second tap cannot start a parallel prepare;
        // doFinally in preparePlayback turns it back on.
        resetAction = {
            controlButton.isEnabled = false
            preparePlayback(audioUrl)
        }
        // The first tap therefore starts preparation.
        completeAction = { resetAction() }
    }

    fun resetPlaybackUi() {
        this.progressBar.progress = 0
        this.controlButton.setImageResource(R.drawable.audio_start)
    }

    fun showResumeButton() {
        this.controlButton.setImageResource(R.drawable.audio_resume)
    }

    fun showPauseButton() {
        this.controlButton.setImageResource(R.drawable.audio_pause)
    }

    private fun renderProgress(currentTime: Double?, duration: Double) {
        // Progress is a percentage: a currentTime of 30 and a duration of 120 give 25; currentTime
        // must not be null.
        this.progressBar.progress = (currentTime!! / duration * 100).toInt()
        this.currentTextview.text = DateFormats.formatDuration(currentTime.toLong())
        this.durationTextView.text = DateFormats.formatDuration(duration.toLong())
    }

    private fun preparePlayback(audioUrl: String) {
        // Drops the subscriptions of any earlier preparation so old streams no longer update the
        // UI or reassign the button.
        this.disposables.clear()
        // publish() makes both streams connectable: subscribers attach now but receive events only
        // after connect(), which happens once the player is prepared.
        val playerStateObservable = AudioPlayerEvents.eventsOf(audioPlayer!!, PlayState.PLAYING, PlayState.PAUSED, PlayState.ENDED).publish()
        val timeObservable = AudioPlayerEvents.timeUpdatesUntilEnded(audioPlayer!!).publish()
        this.disposables.add(
            timeObservable
                .subscribe({ currentTime -> this.renderProgress(currentTime, audioPlayer!!.duration()) }, IgnoreErrorConsumer))
        this.disposables.add(
            playerStateObservable
                .subscribe({ playState ->
                    if (playState == PlayState.PLAYING) {
                        // While playing, a tap pauses.
                        this.showPauseButton()
                        completeAction = {
                            this.audioPlayer!!.pause()
                        }
                    } else if (playState == PlayState.PAUSED) {
                        // While paused, a tap resumes.
                        this.showResumeButton()
                        completeAction = {
                            this.audioPlayer!!.play()
                        }
                    } else if (playState == PlayState.ENDED) {
                        // After the end, the UI returns to its start state and a tap prepares the
                        // audio again.
                        this.resetPlaybackUi()
                        completeAction = {
                            resetAction()
                        }
                    }
                }) {
                    // A failing state stream is handled like the end of playback.
                    this.resetPlaybackUi()
                    completeAction = {
                        resetAction()
                    }
                })
        // Shown before preparation finishes, since play() follows as soon as it succeeds.
        this.showPauseButton()

        val prepareObservable = audioPlayer!!.prepare(userBaseActivity, Uri.parse(audioUrl))
        prepareObservable
            .doFinally {
                // Runs on success and failure alike, undoing the disable done by resetAction.
                this.controlButton.isEnabled = true
            }
            .subscribe({ _ ->
                // Start listening to the shared event streams once the player is ready
                this.disposables.add(playerStateObservable.connect())
                this.disposables.add(timeObservable.connect())
                // Both streams are connected before play(), so the events it triggers reach the
                // subscribers above.
                this.audioPlayer!!.play()
            }) { error ->
                this.resetPlaybackUi()
                // Reported after the progress bar and icon have been reset.
                userBaseActivity.alertError(error)
            }.addToComposite(this.disposables)
    }

    private fun setupVideo(videoUrl: String?) {
        videoView.visibility = View.VISIBLE
        videoView.loadVideo(videoUrl!!)
    }

    override fun onDestroyView() {
        // The player exists only if audio was set up; the video is stopped regardless.
        if (audioPlayer != null) {
            audioPlayer!!.release()
        }
        videoView.stopVideo()
        // Disposes every playback and prepare subscription so no callback touches the destroyed
        // views.
        disposables.clear()
        // Removes the insets listener set in setupViews, which refers to this fragment's
        // container.
        userBaseActivity.window.decorView.setOnApplyWindowInsetsListener(null)

        super.onDestroyView()
    }
}

/*
 * Shows one reference (courseware) to a student, alongside the status of their homework paper.
 * loadData sets up the screen and starts a refresh. onRefresh fetches the paper and the reference
 * together, then renderHomework draws the header and content. If the paper is unfinished, it
 * offers a start button that opens ReferenceTestingActivity. Otherwise it offers video or audio
 * playback. Audio playback is driven by two shared closures: playAction is what a tap on the audio
 * panel does, and replayAction rebuilds the player through prepareAudio. Player state events keep
 * swapping playAction so the one panel pauses, resumes or replays. A RESULT_RELOAD answer from the
 * testing screen saves the homework record and triggers another refresh.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.common.layout.ActivityLayout
import com.google.gson.reflect.TypeToken
import com.ll100.bang_speak.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ReferenceRecordStart
import com.ll100.leaf.client.StudentReferenceRequest
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.model.HomeworkPaperHolder
import com.ll100.leaf.model.HomeworkPaperStatus
import com.ll100.leaf.model.Reference
import com.ll100.leaf.model.MediaType
import com.ll100.leaf.common.dialog.SubscribeDialog
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderListView
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.ui.testable.HomeworkStartSection
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.AudioPlayerEvents
import com.ll100.leaf.utils.JsonCodec
import com.ll100.leaf.utils.PlayState
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult
import kotterknife.bindView

@ActivityLayout(R.layout.activity_homework_reference)
class ReferenceActivity : BaseWorkoutActivity(), SwipeRefreshLayout.OnRefreshListener {

    val headerView: HomeworkTestPaperHeader by bindView(R.id.homework_reference_audio)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val videoView: CommonVideoView by bindView(R.id.reference_video_view)
    val textableFooterLayout: HomeworkStartSection by bindView(cn.jzvd.R.id.start_layout)
    val audioPanel: TestableAudioPanel by bindView(R.id.audio_panel)
    val dividerView: View by bindView(R.id.divider_view)
    val scrollView: NestedScrollView by bindView(R.id.scroll_view)
    val partitionNameText: TextView by bindView(R.id.secondary_title)
    val container: LinearLayout by bindView(R.id.content_container)

    /**
     * Assigned only inside onRefresh's zip. renderHomework, prepareAudio and the start button all
     * read it, so they must run after a successful refresh.
     */
    lateinit var reference: Reference
    /**
     * Created in loadData and used by onPause and onDestroy.
     */
    lateinit var audioPlayer: AudioPlayer
    var detailDialog: HomeworkPreviewState? = null

    /**
     * Empty until renderHomework sets it to prepareAudio. playAction falls back to it once
     * playback is idle, has ended or has failed.
     */
    private var replayAction = {}
    /**
     * Swapped by bindPlayerEvents on each state. While playing, a tap pauses; while paused, a tap
     * plays; after an end or an error, a tap runs replayAction.
     */
    private var playAction = {}

    /**
     * Passing this as the error handler means an error on the time stream is dropped instead of
     * reaching RxJava as an unhandled error.
     */
    private object IgnoreErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) = Unit
    }

    private fun bindPlayerEvents(
            events: Observable<PlayState>,
            timeUpdate: Observable<Double>) {

        // Duration is read from the player on every tick rather than cached, so each update uses
        // the player's current value.
        disposables.add(timeUpdate.subscribe({ currentTime ->
            audioPanel.updateProgress(currentTime, audioPlayer.duration())
        }, IgnoreErrorConsumer))

        disposables.add(events.subscribe({ state ->
            fun onPaused() {
                audioPanel.showResumeHint()
                playAction = {
                    audioPlayer.play()
                }
            }

            fun onPlaying() {
                audioPanel.showPlayingHint()
                playAction = {
                    audioPlayer.pause()
                }
            }

            fun onEnded() {
                audioPanel.showReadyState()
                playAction = {
                    replayAction()
                }
            }

            when (state) {
                PlayState.PLAYING -> onPlaying()
                PlayState.PAUSED -> onPaused()
                PlayState.ENDED -> onEnded()
                else -> { }
            }
        }, Consumer {
            audioPanel.showReadyState()
            playAction = {
                replayAction()
            }
        }))
    }

    private fun renderContent() = "OK".apply {
        // Clearing the container first stops a second refresh from appending a duplicate copy of
        // the content.
        container.removeAllViews()

        // 反序列化 formattedContentRaw
        val raw = reference.formattedContentRaw
        // The anonymous TypeToken subclass keeps the generic type List<ContentNode2>, which
        // erasure would otherwise drop before JSON decoding.
        val typeToken = object : TypeToken<List<ContentNode2>>() {}.type
        val nodes: List<ContentNode2> = JsonCodec.fromJson(raw, typeToken)

        // 使用 post 确保 container 已完成布局测量
        container.post {
            // Text width is the container's measured width less 20dp. For example, 1080px at
            // density 3.0 gives 1080 − 60 = 1020px.
            renderBlocks(
              formattedContent = nodes,
              props = TextProps(
                  17f,
                  17f,
                  container.measuredWidth - dip(20),
                  -1L,
                  ContextCompat.getColor(this@ReferenceActivity, R.color.text_primary_color)
              ),
            )
        }
    }

    private fun prepareAudio() {
        // Drops the subscriptions left by any earlier prepareAudio call, so a replay does not
        // stack duplicate handlers. It also drops anything else held in the shared composite.
        disposables.clear()

        // 只关心 PLAYING/PAUSED/ENDED 三种状态
        val playerEvents = AudioPlayerEvents.eventsOf(audioPlayer, PlayState.PLAYING, PlayState.PAUSED, PlayState.ENDED).publish()
        val timeUpdates = AudioPlayerEvents.timeUpdates(audioPlayer).publish()
        
        bindPlayerEvents(playerEvents, timeUpdates)

        // 界面先切到"播放中"提示态
        audioPanel.showPlayingHint()

        // A null mediaUrl yields a null Uri, which is passed on to prepare.
        val url = reference.mediaUrl.let { it?.let { Uri.parse(it) } }

        val subscription = audioPlayer.prepare(this, url)
            .doFinally {
                // Runs after success or error, so the control button is re-enabled either way.
                audioPanel.controlButton.isEnabled = true
            }
            .subscribe({ _ ->
                // 准备完成后连接事件流并开始播放
                disposables.add(playerEvents.connect())
                disposables.add(timeUpdates.connect())
                audioPlayer.play()
            }, { error ->
                audioPanel.showReadyState()
                alertError(error)
            })
        // Holding the prepare subscription in the composite lets the next clear() cancel a prepare
        // that is still pending.
        subscription.addToComposite(disposables)
    }

    private fun showVideo() {
        videoView.visibility = View.VISIBLE
        // The !! throws NullPointerException if a video reference has no mediaUrl.
        videoView.loadVideo(reference.mediaUrl!!)
    }

    private fun renderHomework() {
        setupDetailButton()

        headerView.bindWorkathon(workathon)
        textableFooterLayout.visibility = View.VISIBLE
        // Disabled by default; only prepareStartSection enables it.
        textableFooterLayout.startButton.isEnabled = false

        // Finished papers get media playback, unfinished ones get the start section. The
        // keep-screen-on check below uses isFinished separately from this branch.
        if (homeworkPaperStatus.isUnfinished()) {
            prepareStartSection()
            headerView.statusTextView.text = "\u672a\u5b8c\u6210"
            headerView.spentTimeTextView.text = "\u6240\u7528\u65f6\u95f4: \u5c1a\u672a\u5b8c\u6210"
            textableFooterLayout.visibility = View.VISIBLE
        } else {
            setupMediaByType()
            headerView.statusTextView.text = "\u5b8c\u6210"
            headerView.statusTextView.setTextColor(ContextCompat.getColor(this, R.color.color_warning))
            textableFooterLayout.visibility = View.GONE
        }

        renderContent()

        if (!homeworkPaperStatus.isFinished()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // Assigned after setupMediaByType. This still works because playAction's lambda reads
        // replayAction only when it is invoked.
        replayAction = {
            prepareAudio()
        }
    }

    /**
     * An unfinished paper hides both players and stops the audio, so only the start section
     * remains usable.
     */
    private fun prepareStartSection() {
        textableFooterLayout.startButton.isEnabled = true
        audioPanel.visibility = View.GONE
        videoView.visibility = View.GONE
        audioPlayer.stop()

        headerView.spentTimeTextView.text = "\u6240\u7528\u65f6\u95f4: \u5c1a\u672a\u5b8c\u6210"
        textableFooterLayout.bindCourseware(reference)
        // If the account is not subscribed for the homework's ticket code, the tap only shows the
        // subscribe dialog and does not start the test.
        textableFooterLayout.startButton.setOnClickListener { view ->
            if (!account.subscribed(homework.ticketCode)) {
                SubscribeDialog(
                    this,
                    appSettings,
                    account,
                    homework.ticketCode,
                    true
                ).show()
                return@setOnClickListener
            }
            startHomeworkTest()
        }
    }

    /**
     * Setting isRefreshing from code does not notify the listener, so onRefresh is called
     * directly. post defers both steps until the view is attached.
     */
    private fun SwipeRefreshLayout.startRefreshing() {
        post {
            isRefreshing = true
            onRefresh()
        }
    }

    private fun setupMediaByType() {
        headerView.bindHomework(homeworkPaper)
        when (reference.mediaType) {
            MediaType.video -> {
                showVideo()
            }

            MediaType.audio -> {
                audioPanel.visibility = View.VISIBLE
                audioPanel.controlButton.isEnabled = true
                // The listener sits on the whole panel and calls whatever playAction currently
                // holds.
                audioPanel.setOnClickListener { playAction() }
                // Before any playback, the first tap goes to replayAction, which runs
                // prepareAudio.
                playAction = { replayAction() }
                videoView.visibility = View.GONE
            }

            else -> {
                videoView.visibility = View.GONE
            }
        }
    }

    private fun loadReference(): Observable<Reference> {
        val request = StudentReferenceRequest().apply {
            configureRequest()
            // The request is authorised with the homework's courseware token.
            setToken(this@ReferenceActivity.homework.coursewareToken)
        }
        return request.executeRequest()
    }

    private fun setupDetailButton() {
        headerView.detailShowTextView.setOnClickListener { v ->
            detailDialog = HomeworkPreviewState(this, workathon, homework, homeworkPaper, null, reference.code)
            detailDialog?.show()
        }
    }

    private fun startHomeworkTest() {
        showProgress("\u4f5c\u4e1a\u52a0\u8f7d\u4e2d, \u8bf7\u7a0d\u540e....")

        // Creates the record on the server before the testing screen opens, then passes the
        // returned status to that screen as referenceRecord.
        val request = ReferenceRecordStart().apply {
            submit()
            setHomework(this@ReferenceActivity.homework)
        }

        executeRequest(request).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ record: HomeworkPaperStatus ->
                dismissCurrentDialog()
                mixpanel.track("\u5b66\u751f\u5f00\u59cb\u4f5c\u4e1a\u7ec3\u4e60", reference, workathon, homework, workathon.clazz, homework.schoolbook)
                // RESULT_RELOAD is sent as the request code, but onActivityResult checks it
                // against the result code.
                startActivityForResult<ReferenceTestingActivity>(RESULT_RELOAD,
                    "reference" to reference,
                    "homework" to homework,
                    "workathon" to workathon,
                    "referenceRecord" to record,
                    "subject" to subject
                )
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }, { error ->
                dismissCurrentDialog()
                alertError(error)
            })
    }

    fun renderBlocks(formattedContent: List<ContentNode2>, props: TextProps) {
        RenderListView(RenderEnv(this, appStorage)).render(
            formattedContent,
            props,
            container,
            null
        )
    }

    companion object {
        /**
         * Used both as the request code for the testing screen and as the result code that
         * triggers a reload.
         */
        val RESULT_RELOAD = 202
        /**
         * The testing screen answers with this code; it is RESULT_RELOAD.
         */
        val REFERENCE_UPDATED = RESULT_RELOAD
    }

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)

        setToolbarTitle(homework.coursewareName)
        showProgress("\u6b63\u5728\u52a0\u8f7d\u6570\u636e...")
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        textableFooterLayout.updateBottomPadding()

        audioPlayer = AudioPlayer()

        if (homework.coursewareSubhead != null) {
            partitionNameText.visibility = View.VISIBLE
            partitionNameText.text = homework.coursewareSubhead.toString()
        }

        headerView.bindWorkathon(workathon)
        headerView.statusTextView.visibility = View.VISIBLE
        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.startRefreshing()

        // Pull-to-refresh is enabled only at the top of the scroll view, so scroll gestures are
        // not taken as refreshes. The divider shows whenever content is scrolled.
        scrollView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY > 0) {
                swipeRefreshLayout.setEnabled(false)
                dividerView.visibility = View.VISIBLE
            } else {
                swipeRefreshLayout.setEnabled(true)
                dividerView.visibility = View.GONE
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // On a reload answer, the homework record is saved before the screen refreshes its data.
        if (resultCode == RESULT_RELOAD) {
            HomeworkRecordSaver(this).save(homework)
            swipeRefreshLayout.startRefreshing()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Releases both players before the activity is torn down.
     */
    override fun onDestroy() {
        audioPlayer.release()
        videoView.releaseVideo()
        super.onDestroy()
    }

    override fun onPause() {
        // Leaving the screen pauses audio and stops video, but neither is released.
        audioPlayer.pause()
        videoView.stopVideo()
        super.onPause()
    }

    override fun onRefresh() {
        // zip waits for both requests and emits once with both results. An error from either one
        // skips rendering and goes to alertError.
        Observable.zip(
            fetchHomeworkPaperBox(), loadReference(),
            BiFunction<HomeworkPaperHolder, Reference, String> { holder, reference ->
                updateHomeworkPaper(holder.homeworkPaper)
                // Runs inside the zip function, before observeOn, so it executes on the thread of
                // whichever request finishes last.
                this.reference = reference
                return@BiFunction "OK"
            }).observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // Runs on success and on error alike, clearing the refresh spinner and the
                // progress dialog that loadData showed.
                swipeRefreshLayout.isRefreshing = false
                dismissCurrentDialog()
            }.subscribe({ code: String ->
                headerView.bindHomework(homeworkPaper)

                fun loadReferenceDone() {
                    renderHomework()
                }

                loadReferenceDone()
            }, { error ->
                alertError(error)
            })
    }
}

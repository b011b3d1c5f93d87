/*
 * Shows a listening-practice text with optional audio, highlights the passage segment being
 * played, and submits the student's record. loadData reads the ListenText and progress record from
 * the intent extras, creates the AudioPlayer, then calls setupControls. setupControls picks which
 * bottom panel to show and calls renderContent, which parses the formatted JSON and, once the
 * container is measured, builds renderable blocks into it. While the blocks are built, their
 * timing-to-path extras are gathered into extraMapping, which highlightAtTime reads on each audio
 * progress tick. submitHomework sends the record, refreshes the homework paper and finishes with a
 * result intent, or offers a retry dialog on failure.
 */
package com.ll100.leaf.ui.student_workout

import com.ll100.common.layout.ActivityLayout
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.gson.reflect.TypeToken
import com.ll100.bang_speak.R
import com.ll100.leaf.client.ListenTextRecordSubmitRequest
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.model.ListenText
import com.ll100.leaf.model.VideoWatchProgress
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.ui.common.render.PathTokens
import com.ll100.leaf.ui.common.render.Renderable
import com.ll100.leaf.ui.common.render.TreeBuilder
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderOverrides
import com.ll100.leaf.ui.testable.ListenTextAudioPanel
import com.ll100.leaf.ui.testable.TestableReferenceSection
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.DateFormats
import com.ll100.leaf.utils.JsonCodec
import com.ll100.leaf.utils.SpentTimeListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotterknife.bindView
import org.jetbrains.anko.dip
import java.lang.reflect.Type

@ActivityLayout(R.layout.activity_homework_listentext)
class ListenTextTestingActivity : BaseWorkoutActivity(), SpentTimeListener {
    /**
     * Assigned in loadData before setupControls runs, so every later method can read it.
     */
    lateinit var listenText: ListenText

    lateinit var listenTextRecord: VideoWatchProgress

    /**
     * SpentTimeListener state; while spentTime is null the timer text is not drawn and submission
     * sends 0.
     */
    override var spentTimeInterval: Disposable? = null
    override var spentTime: Long? = null

    val contentContainer by bindView<LinearLayout>(R.id.content_container)
    val coursewareNameTextView by bindView<TextView>(R.id.courseware_name_text)
    val footView by bindView<RelativeLayout>(R.id.footer_view)
    val referenceSubmitPanel by bindView<TestableReferenceSection>(R.id.homework_reference_submit_layout)

    lateinit var audioPlayer: AudioPlayer
    val textAudioPanel by bindView<ListenTextAudioPanel>(R.id.homework_audio_submit_layout)
    val spentTimerTextView by bindView<TextView>(R.id.spent_timer_text)

    /**
     * Replaced on each renderBlocks call; highlightAtTime repaints every block in this list.
     */
    private var contentBlocks = listOf<Renderable>()
    /**
     * Maps a media timing window to the content path it covers; insertion order matters because
     * highlightAtTime takes the first window that contains the position.
     */
    private val extraMapping = LinkedHashMap<MediaTiming, PathTokens>()
    /**
     * The timing currently highlighted, or null when no segment is.
     */
    private var currentMark: MediaTiming? = null

    private fun renderContent() {
        showProgress("加载中.....")
        // Clearing first keeps a repeated render, such as after giving up on a failed submit, from
        // stacking duplicate views.
        contentContainer.removeAllViews()
        val formattedContentRaw = listenText.formattedContentRaw
        // The TypeToken subclass keeps the generic List<ContentNode2> type that erasure would
        // otherwise drop.
        val type: Type = object : TypeToken<List<ContentNode2>>() {}.type
        val blocks = JsonCodec.fromJson2<List<ContentNode2>>(formattedContentRaw, type)
        // Layout width is only known once the container has been measured
        contentContainer.post {
            // Text width is the measured container width minus 20dp, e.g. 1080px minus 60px at 3x
            // density gives 1020px.
            val renderProps = TextProps(
                17f,
                17f,
                contentContainer.measuredWidth - dip(20),
                -1L,
                ContextCompat.getColor(this, R.color.text_primary_color),
            )
            renderBlocks(blocks, renderProps)
        }
        dismissCurrentDialog()
    }

    private fun setupControls() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val mediaUrl = listenText.mediaUrl
        // Without audio, the reference panel's button submits straight away.
        if (mediaUrl.isNullOrBlank()) {
            textAudioPanel.visibility = View.GONE
            referenceSubmitPanel.visibility = View.VISIBLE
            referenceSubmitPanel.submitButton.isEnabled = true
            referenceSubmitPanel.submitButton.setOnClickListener {
                // Disabled before submitting so a second tap cannot send twice; setupControls
                // re-enables it if the student gives up.
                referenceSubmitPanel.submitButton.isEnabled = false
                submitHomework()
            }
        } else {
            textAudioPanel.visibility = View.VISIBLE
            referenceSubmitPanel.visibility = View.GONE
            textAudioPanel.controlButton.isEnabled = true
            // The control button only gets its submit listener once the panel calls onSubmit;
            // playback positions in seconds drive highlightAtTime.
            textAudioPanel.bindAudio(
                mediaUrl = mediaUrl,
                audioPlayer = audioPlayer,
                shouldRepeatFirstPlay = true,
                onSubmit = {
                    textAudioPanel.controlButton.setOnClickListener {
                        textAudioPanel.controlButton.isEnabled = false
                        submitHomework()
                    }
                },
                onProgress = { second ->
                    highlightAtTime(second)
                },
            )
        }

        // Runs in both branches, so content is rebuilt whenever the controls are set up again.
        renderContent()
    }

    private fun submitHomework() {
        showProgress("提交中, 请稍后....")

        val request = ListenTextRecordSubmitRequest()
        request.prepare()
        request.setHomework(homework.id)
        request.setListenTextRecord(listenTextRecord)
        // A null spentTime is sent as 0; the Long is narrowed to Int.
        request.setSpentTime(spentTime?.toInt() ?: 0)
        request.setFinished(true)
        request.setPlayedTime(audioPlayer.currentTime())

        // Submits, then fetches the homework paper box; results are handled on the main thread
        // because they touch views.
        executeRequest(request)
            .flatMap { requestHomeworkPaperBox() }
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ response ->
                dismissCurrentDialog()
                setHomeworkPapers(response.homeworkPaper)
                stopSpentTimer()
                mixpanel.trackEvent("学生完成作业练习", listenText, workout, homework)
                currentHomeworkDoc.reloadHomeworkIntoHolder()

                val returnIntent = Intent()
                returnIntent.putExtra("homeworkPaper", currentHomeworkPaper)
                // The caller receives the refreshed paper under the "homeworkPaper" extra.
                setResult(ListenTextActivity.resultRequestCode, returnIntent)
                finish()
            }, { error ->
                dismissCurrentDialog()
                val message = error.errorMessageOf()
                // isEmpty emits true when the dialog completes without a value, meaning the
                // student chose to give up.
                confirmDialog("作业提交失败", "$message\n是否要重新提交?", "重新提交", "放弃").isEmpty().subscribe { giveUp ->
                    // Giving up (the dialog completes without a value) rebuilds the panels and content from scratch.
                    if (giveUp) setupControls() else submitHomework()
                }
            })
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        // Throws if the extras are missing or hold another type.
        listenText = intent.extras!!.getSerializable("listenText") as ListenText
        listenTextRecord = intent.extras!!.getSerializable("listenTextRecordInfo") as VideoWatchProgress

        setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))
        updateBottomPadding(footView)
        coursewareNameTextView.text = listenText.name
        runAfterDelay()

        // Created before setupControls because bindAudio and submitHomework both use it.
        audioPlayer = AudioPlayer()
        setupControls()
    }

    override fun updateSpentTimeText() {
        if (spentTime == null) return
        // E.g. a spentTime value is formatted by DateFormats.formatDuration and shown after the
        // "已用时 " label.
        spentTimerTextView.text = "已用时 " + DateFormats.formatDuration(spentTime!!)
    }

    fun renderBlocks(blocks: List<ContentNode2>, props: TextProps) {
        val treeBuilder = TreeBuilder(null)
        // Each node feeds itself to the builder, which collects the resulting elements.
        blocks.forEach { part -> part.accept(treeBuilder) }
        contentBlocks = treeBuilder.elements
        val env = RenderEnv(this, store)
        // Views are attached to contentContainer before extras are collected from the blocks.
        contentBlocks.forEach { row -> row.setup(env, props, contentContainer) }
        contentBlocks.forEach { block ->
            extraMapping.putAll(block.collectExtras())
        }
    }

    override fun onDestroy() {
        audioPlayer.release()
        super.onDestroy()
    }

    override fun onPause() {
        // Stops audio when the screen leaves the foreground.
        audioPlayer.pause()
        super.onPause()
    }

    // Moves the highlight to the text segment that is playing at the given position
    fun highlightAtTime(second: Double) {
        // Bounds are strict: a segment at time 2.0 with duration 1.5 matches 2.0 < s < 3.5, so
        // exactly 2.0 matches nothing; a null time or duration counts as 0.
        val future = extraMapping.keys.firstOrNull {
            second > (it.time ?: 0.0) && second < (it.time ?: 0.0).plus(it.duration ?: 0.0)
        }
        val oldMark = currentMark
        currentMark = future

        // A shared placeholder path stands for "no segment", so two misses compare equal and
        // nothing repaints.
        val newKey = extraMapping[future]?.path ?: "not-exits"
        val oldKey = extraMapping[oldMark]?.path ?: "not-exits"
        // Repaints only when the path changes, not on every progress tick.
        if (oldKey != newKey) {
            contentBlocks.forEach { block ->
                block.applyState(oldKey, "normal")
                block.applyState(newKey, "highlight")
                block.applyBase(RenderOverrides(), false)
            }
        }
    }
}

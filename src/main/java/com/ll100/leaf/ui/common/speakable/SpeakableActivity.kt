/*
 * Shows a practice text whose spoken segments are highlighted, recorded, scored and played back.
 * The text arrives as raw formatted content, goes to the bridge for conversion into a NodeInfo
 * tree, and renderNodeInfo turns that tree into panels, score views and one SpeakableItem per
 * timed marker. evaluateItem records and scores one item into evaluationResults, and
 * extractEntries turns the stored recordings into entries that play drives, moving the highlight
 * as playback goes. Data must be rendered first, because highlighting, evaluation and extraction
 * all read speakableItems and evaluationResults. Only one panel is shown at a time, and
 * dismissAction holds the stop step for whatever the current panel started.
 */
package com.ll100.leaf.ui.common.speakable

import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.google.gson.reflect.TypeToken
import com.iflytek.cloud.SpeechError
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.FormattedText
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.model.NodeInfo
import com.ll100.leaf.model.PronunciationResult
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.SpeakableItem
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.ui.common.render.PathTokens
import com.ll100.leaf.ui.common.render.Renderable
import com.ll100.leaf.ui.common.render.TreeBuilder
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderOverrides
import com.ll100.leaf.ui.common.widget.ScoreResultView
import com.ll100.leaf.ui.student_taught.ChildListener
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.JsonCodec
import com.ll100.leaf.utils.ScoreCalculator
import com.ll100.leaf.vendor.speech.EngineCleaner
import com.ll100.leaf.vendor.speech.PcmRecording
import com.ll100.leaf.vendor.speech.SkEgnError
import com.ll100.leaf.vendor.speech.SkEgnEvaluator
import com.stkouyu.SkEgnManager
import com.stkouyu.setting.EngineSetting
import com.permissionx.guolindev.PermissionX
import com.ll100.leaf.utils.PlayState
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import timber.log.Timber
import io.sentry.Sentry
import org.jetbrains.anko.dip
import java.math.BigDecimal

abstract class SpeakableActivity : BaseActivity3(), SpeakableViewModel, ChildListener {

    val container by bindView<LinearLayout>(R.id.content_container)

    /**
     * Created by initEvaluator; evaluateItem hands it to every RecordingSession.
     */
    lateinit var skEgnEvaluator: SkEgnEvaluator
    lateinit var audioPlayer: AudioPlayer

    /**
     * Rebuilt by renderNodeInfo in marker order, so an item's list index is the same index used in
     * evaluationResults.
     */
    lateinit var speakableItems: MutableList<SpeakableItem>
    override var recording: SpeakableRecord? = null

    lateinit var speakableText: FormattedText

    open lateinit var courseware: Courseware2
    lateinit var schoolbook: Schoolbook

    /**
     * Stops whatever the current panel started: playback from play or recording from evaluateItem.
     * It runs when a new panel is shown and when the activity pauses.
     */
    var dismissAction: (() -> Unit)? = null
    /**
     * Linked map, so markers keep the order in which the panels reported them; that order sets the
     * order of speakableItems.
     */
    val extraMapping = LinkedHashMap<MediaTiming, PathTokens>()
    /**
     * Marker now highlighted, or null when none is; updateHighlight uses it to clear the previous
     * path.
     */
    private var currentMarker: MediaTiming? = null
    var panels: List<Renderable> = ArrayList()
    val renderables: MutableList<ScoreResultView> = ArrayList()
    lateinit var account: Account
    var isInProgress = false
    override var subscribed = false

    override var evaluationResults: PcmRecording? = null
    /**
     * -1 means no item is selected yet; with three items hasNextItem is then true (-1 < 2) and
     * canRetry is false.
     */
    override var index: Int = -1

    private fun sendMatchDetails(payloads: List<SpeakableTokens>) {
        bridge
                .sendRequest("match_token_details", JsonCodec.toJson(hashMapOf("data" to payloads)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ json ->
                    val type = object : TypeToken<List<Map<String, BigDecimal>>>() {}.type
                    // Merges the per-entry score maps into one map; where two entries share a key,
                    // the later entry's value wins.
                    val scores = JsonCodec.fromJson<List<Map<String, BigDecimal>>>(json, type).fold(hashMapOf<String, BigDecimal>()) { acc, element ->
                        acc.also { it.putAll(element) }
                    }
                    panels.forEach {
                        it.applyScores(scores)
                        // Each panel re-renders after its scores change so the new scores show.
                        it.applyBase(RenderOverrides(), false)
                    }
                }, {
                    alertError(it)
                })
    }

    // Moves the highlight from the previous marker's path to the current one.
    private fun updateHighlight(previous: MediaTiming?, current: MediaTiming?) {
        // A missing marker, or one with no mapped path, resolves to the same sentinel path, so two
        // missing markers compare equal and nothing is redrawn.
        val sources = { mediaTiming: MediaTiming? ->
            val pathTokens = mediaTiming?.let { extraMapping[it] }
            pathTokens?.path ?: "not-exits"
        }

        val current = sources(current)
        val previous = sources(previous)

        if (previous == current) return


        panels.forEach {
            // Reset before highlight, so the current path still ends up highlighted if a panel
            // holds both paths.
            it.applyState(previous, "normal")
            it.applyState(current, "highlight")
            it.applyBase(RenderOverrides(), false)
        }
    }

    abstract val panelViewContainer: RelativeLayout
    override fun isScoreable() = true

    protected abstract fun requestSpeakableJson(): Observable<String>

    protected open fun initEvaluator() {
        skEgnEvaluator = SkEgnEvaluator(this, appSettings.speechOptions())
    }

    protected fun convertFormattedContent(subscribed: Boolean): Observable<NodeInfo> {
        // Stored because renderNodeInfo reads it later to decide whether saved recording entries
        // get their token infos matched.
        this.subscribed = subscribed
        showProgress("数据加载中, 请稍后....")
        speakableItems = ArrayList()
        // Clears the items first, so an item list from earlier content can't mix with the list
        // renderNodeInfo builds next.
        return bridge.sendRequest("convert_formatted_content_raw", JsonCodec.toJson(mutableMapOf("formatted_content_raw" to speakableText.formattedContentRaw)))
                .map { it: String -> JsonCodec.fromJson(it, NodeInfo::class.java) }
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    // Runs on success, error or disposal, so the progress dialog always closes.
                    dismissCurrentDialog()
                }
    }

    fun highlightItem(index: Int, subscribed: Boolean) {
        val x = speakableItems[index]
        val position = x.position

        // Requires renderNodeInfo to have run, since that is where evaluationResults is created;
        // items not yet evaluated send nothing to the bridge.
        evaluationResults!!.getItem(index)?.also { item ->
            val tokens = SpeakableTokens().also {
                it.tokenDetails = item.speakableDetails.map { detail -> detail.tokenHash() }
                // Token infos are only sent when the user is subscribed.
                if (subscribed) it.tokenInfos = x.infos
            }
            sendMatchDetails(listOf(tokens))
        }

        val previous = currentMarker
        val after = extraMapping.keys.firstOrNull { it.position == position }
        currentMarker = after
        updateHighlight(previous, after)

        // Adds the item's score to the score view whose panel owns the newly highlighted marker.
        renderables.firstOrNull { it.renderable.collectExtras().containsKey(currentMarker) }?.apply {
            addScore(evaluationResults!!.getItemScore(index))
        }
    }

    fun seekToTime(second: Double) {
        // Picks the entry whose span strictly contains the time; an entry recorded at 2.0 lasting
        // 1.5 matches 3.0 but not 2.0 or 3.5. A missing time or duration counts as 0.
        val x = recording!!.entries.find { (it.recordTime ?: 0.0) < second && second < ((it.recordTime ?: 0.0) + (it.recordDuration ?: 0.0)) }
        x?.also {
            highlightPosition(it.originPosition)
        }
    }


    fun highlightPosition(position: String?) {
        // A null position matches none of these markers, so highlightPosition(null) clears the
        // highlight.
        val positions = extraMapping.keys.filter { it.position != null }

        val previous = currentMarker
        val after = positions.firstOrNull { it.position == position }
        currentMarker = after
        updateHighlight(previous, after)
    }

    override fun loadData(savedInstanceState: Bundle?) {
        account = currentAccount()
        audioPlayer = AudioPlayer()
        super.loadData(savedInstanceState)
    }

    /**
     * The highlight follows the playback index, and it is cleared when the index stream ends in
     * any way.
     */
    override fun play(entries: List<PronunciationResult>, uri: Uri) : Playable {
        val playbackTask = PlaybackTask(entries, audioPlayer, this, uri)

        playbackTask.apply {
            promptSubject().subscribe({

            }, { alertError(it) })

            indexChanges()
                .doAfterTerminate { highlightPosition(null) }
                .subscribe({ index ->
                    val entries = playbackTask.entries()
                    val entry = entries[index!!]
                    highlightPosition(entry.originPosition)
                }, {

                })
        }

        // Makes the next panel change or onPause pause this playback.
        dismissAction = { playbackTask.pause() }
        return playbackTask
    }

    fun showPanel(panelView: EvaluatorView) {
        val layout = panelViewContainer

        // Stops the previous panel's playback or recording before its view is removed.
        dismissAction?.invoke()
        dismissAction = null

        layout.removeAllViews()
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        layout.addView(panelView, -1, -2)
        panelView.setup(this)
    }

    override fun hasNextItem() : Boolean {
        // Example: with index 1 and count 3, 1 < 2, so another item follows.
        return index < (count() - 1)
    }

    override fun count(): Int = speakableItems.size

    override fun currentIndex(): Int = index

    override val playing: Boolean
        get() = audioPlayer.state == PlayState.PLAYING

    override fun stopPlayback() {
        audioPlayer.stop()
    }

    override fun canRetry(): Boolean = index in 0 until count()

    /** Does the current item again from its playback (or its recording, where nothing is played). */
    override fun retry() {
        selectItem(index, true)
    }

    /** Shows the panel the practice starts from. */
    open fun initPanelView() {
        showPanel(StartEvaluatorView(this))
    }

    override fun showError() {
        showPanel(ReadyToRecordPanel(this))
    }


    override fun showRecordingPanel() {
        showPanel(RecordingPanel(this))
    }

    override fun showEvaluator() {
        showPanel(RecordingEvaluatorView(this))
    }

    override fun onDestroy() {
        // Player, recordings and speech engine are released before the base class tears down.
        audioPlayer.release()
        evaluationResults?.cleanup()
        EngineCleaner(this).clean()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Pauses playback or stops recording when the activity leaves the foreground.
        dismissAction?.invoke()
    }

    override fun extractEntries(): Observable<List<PronunciationResult>> {
        showProgress("正在处理录音数据...")
        // Reads evaluationResults, so items must have been rendered and evaluated first.
        val extractTask = ExtractTask(speakableItems, evaluationResults!!, cacheDir)
        return Observable.create<List<PronunciationResult>> { subscriber ->
            extractTask.extract().subscribe({ entries ->
                subscriber.onNext(entries)
                subscriber.onComplete()
            }, { error ->
                dismissCurrentDialog()
                alertError(error)
                // A failed extraction still emits an empty list and completes, so subscribers go
                // on with no entries instead of getting an error.
                subscriber.onNext(emptyList())
                subscriber.onComplete()
            }, {
                dismissCurrentDialog()
            })
        }
    }

    fun showSpeechError(error: Throwable?) {
        Timber.e(error, "alertSpeechError")
        when (error) {
            null -> {
                alertDialog("语音数据解析失败, 请重新跟读!")
            }
            is SpeechError -> {
                // This code is also sent to Sentry, and then still shown like other speech errors.
                if (error.errorCode == 11404) {
                    Sentry.captureException(error)
                }
                if (error.errorCode == 20006) {
                    alertDialog("语言评测需要录制音频, 请在\n设置->程序 打开录制音频的权限.")
                } else {
                    alertDialog("${error.errorDescription}, Code: ${error.errorCode}\n 请重新跟读!")
                }
            }
            is SkEgnError -> {
                alertDialog(error.toString())
            }
            else -> {
                alertDialog("语音数据解析失败, 请重新跟读!")
            }
        }
    }

    fun renderNodeInfo(nodeInfo: NodeInfo) {
        container.removeAllViews()
        extraMapping.clear()

        // Posted so the layout is built after the container has been measured; the text width is
        // the container width less 20dp.
        container.post {
            val textProps = TextProps(
                17f,
                17f,
                container.measuredWidth - dip(20),
                -1L,
                ContextCompat.getColor(this, R.color.text_primary_color)
            )
            val treeBuilder = TreeBuilder(null, isInProgress)
            nodeInfo.formattedContent.forEach { it.accept(treeBuilder) }
            panels = treeBuilder.elements
            val bindEnv = RenderEnv(this, store)
            panels.forEach {
                val resultView = ScoreResultView(this)
                resultView.bind(it, bindEnv, textProps, this, recording, scoreType)
                container.addView(resultView)
                renderables += resultView
            }
            panels.forEach {
                extraMapping.putAll(it.collectExtras())
            }
            // Only markers with a position become items; time, duration and tokens are copied from
            // the marker, and the item's content joins the tokens' texts.
            extraMapping.keys.forEach { mediaTiming ->
                if (mediaTiming.position != null) {
                    val item = SpeakableItem().apply {
                        position = mediaTiming.position!!
                        time = mediaTiming.time
                        duration = mediaTiming.duration
                        val data = extraMapping[mediaTiming]!!
                        infos = data.tokens
                        content = data.tokens.fold(mutableListOf<String>()) { acc, element -> acc.also { it += element.texts } }.joinToString("")
                    }
                    speakableItems += item
                }
            }


            // One slot for each item just built, so each evaluation's index lines up with
            // speakableItems.
            evaluationResults = PcmRecording(speakableItems.size, appSettings.speechOptions())
            recording?.also {
                if (subscribed) {
                    // Each saved entry is matched to the item with the same position; an entry
                    // with no match or no details gets an empty list.
                    val payloads = it.entries.map { speakableRecordEntry ->
                        speakableRecordEntry.run {
                            SpeakableTokens().also { entry ->
                                entry.tokenDetails = details?.map { item -> item.tokenHash() } ?: ArrayList()
                                entry.tokenInfos = speakableItems.find { item -> item.position == speakableRecordEntry.originPosition }?.infos
                                        ?: ArrayList()
                            }
                        }
                    }
                    sendMatchDetails(payloads)
                }
            }


        }
    }

    protected fun requestRecordPermission(recording: Boolean?) {
        // Does nothing when recording isn't wanted; a null flag throws.
        if (!recording!!) return
        val request = PermissionX.init(this).permissions("android.permission.RECORD_AUDIO")
        request.explainReasonBeforeRequest()
        request.onExplainRequestReason { scope, deniedList ->
            scope.showRequestReasonDialog(deniedList, "我们需要申请录音权限，用于完成跟读朗读时录制学生答案音频", "同意", "拒绝")
        }
        request.request { allGranted, grantedList, deniedList ->
            if (allGranted) {
                val engineSetting = EngineSetting.getInstance(this)
                engineSetting.setEngineType("cloud")
                engineSetting.setAutoDetectNetwork(true)

                // Init failures are shown to the user, who is asked to leave and retry.
                engineSetting.setOnInitEngineListener(object : SpeechEngineListener {
                    override fun onInitEngineFailed() {
                        alertError(LeafException("初始化音频识别引擎失败, 请退出重试!"))
                    }

                })

                SkEgnManager.getInstance(this).initEngine("YOUR_APP_KEY", "YOUR_SECRET_KEY", null, engineSetting)
            } else {
                alertError(LeafException("获取麦克风权限失败"))
            }
        }
    }

    override fun evaluateItem(index: Int): RecordingHandle {
        val x = speakableItems[index]
        // The account's primary grade is used first, then the schoolbook's grade.
        val gradeCode = account.primaryGrade?.code ?: schoolbook.gradeCode
        val subjectCode = schoolbook.subjectCode

        val recordingSession = RecordingSession(
            x,
            skEgnEvaluator,
            ScoreCalculator.gradeLevel(gradeCode),
            courseware.precision,
            subjectCode
        )

        // Makes a panel change or onPause stop this recording.
        dismissAction = { recordingSession.stopRecording() }

        recordingSession.startEvaluation()
            .subscribe({ itemResult ->
                if (app.settings.isDebugEnabled()) {
                    alertDialog(itemResult.stagingMessage())
                }
                evaluationResults!!.putItem(index, itemResult)
                // Scores under 60 also raise the item's failure count, so 59 counts as a failure
                // and 60 does not.
                if (itemResult.score < 60) {
                    evaluationResults!!.increaseFailedTime(index)
                }
                onItemFinished()
            }, {
                showSpeechError(it)
                // After an error the user goes back to the ready-to-record panel.
                showPanel(ReadyToRecordPanel(this))
            })

        return recordingSession
    }

}

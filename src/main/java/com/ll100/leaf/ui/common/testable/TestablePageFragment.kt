/*
 * Drives one page of a spoken-answer paper inside HomeworkAnswerActivity. On setup it reads its
 * position and subject from the arguments, takes the shared paper context, answer store and page
 * loader from the activity, and renders the page's entries into contentLayout. When repeat
 * questions lack evaluation answers, it first converts their content through the activity bridge.
 * Answering runs as a queue of ControllerBase stages built by buildStages, after prepareStages has
 * cleared old answers and obtained the microphone permission and speech engine. setMode swaps the
 * single active controller, and nextStage pops the head and hands off to SpeakableEvaluator once
 * the queue is empty. While stages run, canLeave is false and paging stays locked until
 * confirmLeave, resetPaper or setCanLeave releases it.
 */
package com.ll100.leaf.ui.common.testable

import android.Manifest
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import com.google.gson.JsonArray
import com.ll100.bang_speak.R
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.NodeInfo
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionType
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.speakable.SpeechEngineListener
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.JsonCodec
import com.ll100.leaf.utils.ScreenUtils
import com.ll100.leaf.vendor.speech.StkouyuEngine
import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.callback.ExplainReasonCallback
import com.permissionx.guolindev.request.ExplainScope
import com.stkouyu.SkEgnManager
import com.stkouyu.setting.EngineSetting
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.util.LinkedList
import java.util.HashMap
import kotterknife.bindView
import com.ll100.common.layout.ActivityLayout
import org.jetbrains.anko.bundleOf

@ActivityLayout(R.layout.fragment_testpaper_dialog_page)
open class TestablePageFragment : BaseFragment(), ExitGuard {

    /**
     * The controller now driving the panel, or null after clearMode.
     */
    private var pageMode: ControllerBase? = null

    lateinit var containerActivity: HomeworkAnswerActivity

    lateinit var pagePresenter: QuizPageLoader

    lateinit var paperContext: PaperContext

    /**
     * Answer store shared with the activity; removeAnswers deletes this page's inputs from it.
     */
    lateinit var paperPageData: InputAnswerStore

    private var reviewMode = false

    private var practiceMode = false

    /**
     * Passed on to SpeakableEvaluator once all stages have run.
     */
    private var startNumber: Int = 0

    val questionSpeakablePanel: QuestionSpeakablePanel by bindView(R.id.test_paper_page_speakable_view)

    val contentLayout: LinearLayout by bindView(R.id.test_paper_page_content_layout)

    /**
     * Index into pagePresenter.getPages(); it stays -1 until setupViews reads the arguments, and
     * currentPage depends on it.
     */
    private var position: Int = -1

    /**
     * The head is the active stage; nextStage drops it and starts the next one.
     */
    private var stages: MutableList<ControllerBase> = LinkedList()

    /**
     * Question id mapped to a recorded file path; clearAudioCache deletes each file and empties
     * the map.
     */
    internal var audioFiles: MutableMap<Long, String> = HashMap()

    private var disposables = CompositeDisposable()

    internal var audioPlayer = AudioPlayer()

    /**
     * False from startStages until the page is released, and confirmLeave asks before leaving
     * while it is false.
     */
    private var canLeave = true

    companion object Factory {
        /**
         * Only position and subjectCode go into the arguments bundle; the mode flags and
         * startNumber are plain fields set on this instance.
         */
        fun newInstance(position: Int, isReviewMode: Boolean, isPracticeMode: Boolean, startNumber: Int, subjectCode: String?, testPaper: TestPaper?): TestablePageFragment {
            val fragment = TestablePageFragment()
            fragment.arguments = bundleOf("position" to position, "subjectCode" to subjectCode)
            fragment.reviewMode = isReviewMode
            fragment.practiceMode = isPracticeMode
            fragment.startNumber = startNumber
            fragment.bindTestPaper(testPaper)

            return fragment
        }

        /**
         * The page of a paper answered on an answer sheet.
         */
        fun newInstance(position: Int, isReviewMode: Boolean, isPracticeMode: Boolean, startNumber: Int, subjectCode: String?, answerSheet: StudentHomework?) =
            newInstance(position, isReviewMode, isPracticeMode, startNumber, subjectCode, null as TestPaper?)
    }

    override fun setupViews() {
        super.setupViews()

        // Position defaults to 0 and the subject to "english" when absent; arguments!! requires
        // the fragment to have come from the factory.
        setPosition(arguments!!.getInt("position", 0))
        val subjectCode = arguments!!.getString("subjectCode", "english")

        // The host must be HomeworkAnswerActivity, since the context, answer store and loader all
        // come from it.
        containerActivity = activity as HomeworkAnswerActivity

        paperContext = containerActivity.getPaperContext()
        paperPageData = containerActivity.getPaperPageData()
        pagePresenter = containerActivity.getPagePresenter()

        // The subject is set before refreshPageState and loadContent run.
        paperContext.setSubjectCode(subjectCode)
        containerActivity.refreshPageState()
        loadContent()
    }

    fun loadContent() {
        // Conversion runs only when the page has a repeat question and also a question whose first
        // input has no evaluationAnswers; the two checks may match different questions, and
        // inputs.first() requires each question to have at least one input.
        val needConvertContent = currentPage.getQuestions().any { it.type === QuestionType.repeat } && currentPage.getQuestions().any { it.inputs.first().evaluationAnswers == null }
        if (needConvertContent) {
            baseActivity().showProgress("载入中...")
            // One request is built for every item in the question store, not only this page's
            // questions, tagged with the item id as "extra".
            val requests = paperContext.getQuestionStore().getItems().map {
                val params = mutableMapOf<String, Any?>(
                    "formatted_content" to JsonCodec.fromJson(it.formattedContentRaw, com.google.gson.JsonArray::class.java),
                    "extra" to it.id
                )
                containerActivity.bridge.sendRequest("convert_formatted_content", JsonCodec.toJson(params))
            }
            // concat sends the requests one after another, toList gathers every reply into one
            // emission, and doFinally renders the page whether conversion succeeded or failed.
            Observable.concat(requests)
                .toList()
                .toObservable()
                .doFinally {
                    renderStages()
                }
                .subscribe({ x ->
                    baseActivity().dismissCurrentDialog()
                    x.forEach {
                        // Each reply is matched back to its question through the echoed extra id;
                        // first() throws if none matches.
                        val data: NodeInfo = (JsonCodec.fromJson(it, NodeInfo::class.java) as NodeInfo)
                        paperContext.getQuestionStore().getItems().first { it.id == data.extra }.formattedContent = data.formattedContent
                    }
                }, {
                    // On error only the progress dialog is dismissed and content stays
                    // unconverted; rendering still follows from doFinally.
                    baseActivity().dismissCurrentDialog()
                })
        } else {
            renderStages()
        }
    }

    /**
     * Renders a content node list into contentLayout with a fresh RenderEnv.
     */
    fun renderContent(formattedContent: List<ContentNode2>, props: TextProps, questionId: Long) {
        val mode = RenderEnv(this.baseActivity(), baseActivity().store)
        RenderListView(mode).render(formattedContent, props, contentLayout, questionId)
    }

    fun renderStages() {
        contentLayout.removeAllViews()

        // Posting defers rendering until layout, so measuredWidth is known when TextProps is
        // built.
        contentLayout.post {
            currentPage.getEntries()?.forEach {
                var props = TextProps(17f, 17f, contentLayout.measuredWidth, it.id, ContextCompat.getColor(baseActivity(), R.color.text_primary_color))

                if (it.isQuestion) {
                    val renderable = RenderEnv(baseActivity(), baseActivity().store)
                    val container = QuestionContainerView(renderable = renderable, context = null)
                    val testPaperEntry = it

                    // A null questionId looks up -1, and the !! below throws when no question is
                    // found.
                    val question = this.paperContext.getQuestionStore().getIndex().withId(it.questionId ?: -1)
                    // Question text is sized to the screen width, while plain entries use the
                    // container width.
                    val presenterya = QuestionProps(17f, 17f, ScreenUtils.screenWidth(baseActivity()), question!!, testPaperEntry.questionNo, testPaperEntry.id, ContextCompat.getColor(baseActivity(), R.color.text_primary_color), isPracticeMode(), isReviewMode())
                    presenterya.bindPaperPageData(paperPageData)
                    container.bind(presenterya, it.id)
                    contentLayout.addView(container)
                } else if (it.isSuite) {
                    // Suite entries render their suite's content; other entries render their own
                    // formattedContent.
                    val suiteItem = this.paperContext.getSuiteStore().getIndex().withId(it.suiteId ?: -1)!!
                    renderContent(formattedContent = suiteItem.formattedContent, props = props, questionId = it.id)
                } else {
                    renderContent(formattedContent = it.formattedContent, props = props, questionId = it.id)
                }
            }
        }
    }

    /**
     * Example with skip enabled and entries [suite with media, Q1 answered, Q2 unfilled]: after
     * the suite, stages holds [suite audio]; Q1 is fully filled, so the trailing suite audio is
     * removed and stages is empty; Q2 then adds its begin audio if present, PrepareRecordingState,
     * and its finish audio if present.
     */
    fun buildStages(): Observable<Any> {
        stages.clear()

        val page = currentPage
        page.getEntries().forEach {
            if (it.isSuite) {
                val media = this.paperContext.getSuiteStore().getIndex().withId(it.suiteId ?: -1)!!

                if (media.mediaUrl != null && media.mediaDuration != null) {
                    stages.add(EntryAudioItem(it, media))
                }
            }

            if (it.isQuestion) {
                val question = this.paperContext.getQuestionStore().getIndex().withId(it.questionId ?: -1)!!
                val needRecord = paperPageData.getAnswers(listOf(question))
                // Skipping applies only when isSkipAnswered is on; with an empty answer list,
                // all() is true.
                val isAllFilled = paperContext.isSkipAnswered() && needRecord.all { it.state != AnswerState.unfilled }

                if (!isAllFilled) {
                    if (question.beginMediaUrl != null && question.beginMediaDuration != null) {
                        stages.add(PlayAudioState(question.beginMediaUrl!!, question.beginMediaDuration!!.toDouble()))
                    }

                    stages.add(PrepareRecordingState(question))

                    if (question.finishMediaUrl != null && question.finishMediaDuration != null) {
                        stages.add(PlayAudioState(question.finishMediaUrl!!, question.finishMediaDuration!!.toDouble()))
                    }
                } else {
                    // Only a suite media stage at the end of the list is dropped when its
                    // question is skipped.
                    if (stages.lastOrNull() is EntryAudioItem) {
                        stages.removeLast()
                    }
                }
            }
        }

        // Emits a single 0 so the call chains in prepareStages; the stages were already built
        // synchronously.
        return Observable.just(0)
    }

    open fun nextStage() {
        // first() throws on an empty queue, so this may only be called while a stage is active.
        stages.remove(stages.first())

        val next = stages.firstOrNull()
        if (next != null) {
            restartMode(next)
        } else {
            // With the queue exhausted, evaluation takes over, using the recordings and this
            // fragment.
            setMode(SpeakableEvaluator(audioFiles, currentPage, paperContext, paperPageData, baseActivity().appSettings.speechOptions(), this, startNumber, baseActivity().bridge))
        }
    }

    fun setMode(mode: ControllerBase) {
        // The old mode exits before it is replaced, and the panel is attached before enter so the
        // new mode can use it.
        pageMode?.exit(this)
        pageMode = mode

        mode.attachPanel(questionSpeakablePanel)
        pageMode?.enter(this)
    }

    private fun restartMode(mode: ControllerBase) {
        // Stops any playback before switching stages.
        audioPlayer.stop()
        setMode(mode)
    }

    class PermissionRationale : ExplainReasonCallback {
        override fun onExplainReason(scope: ExplainScope, deniedList: List<String>) {
            scope.showRequestReasonDialog(deniedList, "我们需要申请录音权限，用于完成人机对话时录制学生答案音频", "同意", "拒绝")
        }
    }

    /**
     * Emits true from the engine's init callbacks and errors with LeafException if the permission
     * is denied or engine init fails; the shown code never completes the stream.
     */
    fun requestRecordPermission(): Observable<Boolean> {
        return Observable.create<Boolean> { subscriber ->
            PermissionX.init(this).permissions(Manifest.permission.RECORD_AUDIO).explainReasonBeforeRequest().onExplainRequestReason(PermissionRationale()).request { allGranted, _, _ ->
                if (allGranted) {
                    val engineSetting = EngineSetting.getInstance(baseActivity())
                    engineSetting.engineType = "multi"
                    engineSetting.setAutoDetectNetwork(true)
                    engineSetting.setOnInitEngineListener(object : SpeechEngineListener {
                        override fun onInitEngineSuccess() {
                            subscriber.onNext(true)
                        }

                        override fun onInitEngineFailed() {
                            subscriber.onError(LeafException("初始化音频识别引擎失败, 请退出重试!"))
                        }

                        override fun onStartInitEngine() {
                            subscriber.onNext(true)
                        }
                    })
                    SkEgnManager.getInstance(baseActivity()).initEngine("YOUR_APP_KEY", "YOUR_SECRET_KEY", null, engineSetting)
                } else {
                    subscriber.onError(LeafException("获取麦克风权限失败"))
                }
            }
        }
    }

    fun clearAudioCache() {
        audioFiles.forEach {
            FileUtils.deleteFileByPath(it.value)
        }

        audioFiles.clear()
    }

    /**
     * Removes each input answer of this page's questions from the shared store, then deletes the
     * recordings.
     */
    fun removeAnswers() {
        currentPage.getQuestions().forEach { q ->
            q.inputs.forEach { i ->
                paperPageData.getInputAnswers().remove(i.id)
            }
        }

        clearAudioCache()
    }

    /**
     * Clearing happens on subscription, before the permission request, so old answers are gone
     * even if the request fails.
     */
    fun prepareStages(): Observable<Any> {
        return Observable.just(0).doOnNext {
            clearAudioCache()
            removeAnswers()
        }.flatMap {
            requestRecordPermission()
        }.flatMap {
            buildStages()
        }
    }

    /**
     * Stops the active mode, releases the speech engine, then disposes subscriptions.
     */
    override fun onDestroy() {
        super.onDestroy()

        clearMode()
        StkouyuEngine(baseActivity()).release()
        disposables.dispose()
    }

    /**
     * Pausing stops playback but leaves the current mode set.
     */
    override fun onPause() {
        super.onPause()

        audioPlayer.stop()
    }

    override fun onShow() {
        super.onShow()

        val needRecord = paperPageData.getRecords(currentPage.getQuestions())

        // Example: a page with 3 questions and 2 records fails the size check and shows the
        // preview, not CompletedMode.
        if (needRecord.size == currentPage.getQuestions().size && needRecord.all { it.state != AnswerState.unfilled }) {
            setMode(CompletedMode())
        } else {
            showFinish()
        }
    }

    override fun onHide() {
        super.onHide()

        clearMode()
    }

    override fun confirmLeave(): Observable<Boolean> {
        if (!canLeave) {
            // Index 0, the first button, confirms; a refusal emits false and changes nothing.
            return containerActivity.prompt("是否放弃该题？",  " 放弃后将不保存", "确定", "取消").map { it == 0 }.doOnNext {
                if (!it) return@doOnNext
                // On confirm the page is unlocked and its answers, recordings and mode are
                // dropped.
                containerActivity.unlockPaging()
                canLeave = true
                removeAnswers()
                clearAudioCache()
                clearMode()
            }
        }

        return Observable.just(true)
    }

    fun clearMode() {
        // stop, not exit, is called here, and nulling the field keeps the next setMode from
        // calling exit on it.
        pageMode?.stop(this)
        pageMode = null
    }

    open fun setPosition(position: Int) {
        this.position = position
    }

    fun notifyItemChanged(testPaperEntry: TestPaperEntry?) {
        // A null entry dispatches key -1.
        dispatchEvent(LongKey(testPaperEntry?.id ?: -1))
    }

    fun dispatchEvent(event: LongKey) {
        // Only QuestionContainerView and RenderListView children receive the event; other views
        // are skipped.
        contentLayout.children
            .forEach {
                if (it is QuestionContainerView) {
                    it.onEvent(event)
                }

                if (it is RenderListView) {
                    it.onEvent(event)
                }
            }
    }

    fun setReviewMode(reviewMode: Boolean) {
        this.reviewMode = reviewMode
    }

    fun setPracticeMode(practiceMode: Boolean) {
        this.practiceMode = practiceMode
    }

    fun startStages() {
        // Does nothing when no stages were built; otherwise it locks paging and starts the head
        // stage.
        if (stages.isNotEmpty()) {
            canLeave = false
            containerActivity.lockPaging()
            setMode(stages.first())
        }
    }

    fun showFinish() {
        setMode(PreviewSpeakableController())
    }

    fun showQuestion(question: Question) {
        setMode(AnswerRecorder(question, baseActivity().appSettings.speechOptions()))
    }

    /**
     * Returns to CompletedMode and releases the paging lock.
     */
    fun resetPaper() {
        setMode(CompletedMode())
        containerActivity.unlockPaging()
        canLeave = true
    }

    val currentPage: QuestionEntryView
        get() {
            // A page that is not a QuestionEntryView becomes null and the !! throws.
            return (pagePresenter.getPages().get(position) as? QuestionEntryView)!!
        }

    fun bindTestPaper(paper: TestPaper?) {}

    fun baseActivity() = userBaseActivity

    // The names the stages call these by.
    val player get() = audioPlayer

    val activityContext get() = containerActivity

    val parentActivity get() = containerActivity

    /**
     * Alias for startStages.
     */
    fun playQuestion() = startStages()

    fun getAudioPlayer(): AudioPlayer {
        return audioPlayer
    }

    open fun getPosition(): Int {
        return position
    }

    fun getAudioFiles(): Map<Long, String> {
        return audioFiles
    }

    fun isReviewMode(): Boolean {
        return reviewMode
    }

    fun isPracticeMode(): Boolean {
        return practiceMode
    }

    fun setStartNumber(startNumber: Int) {
        this.startNumber = startNumber
    }

    /**
     * Lets a stage release the page so leaving needs no prompt.
     */
    fun setCanLeave(canLeave: Boolean) {
        this.canLeave = canLeave
    }
}

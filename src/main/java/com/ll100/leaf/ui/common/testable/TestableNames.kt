package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.base.FormulaCache
import com.ll100.leaf.base.Settings
import com.ll100.leaf.model.BaseModel
import com.ll100.leaf.model.EventPropsSource
import com.ll100.leaf.model.Grouper
import com.ll100.leaf.model.ListQuery
import com.ll100.leaf.model.MediaItem3
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.startup.AnalyticsTracker
import com.ll100.leaf.ui.common.render.Renderable
import com.ll100.leaf.ui.common.render.TreeBuilder
import com.ll100.leaf.ui.common.speakable.QuestionSpeakablePanel
import com.ll100.leaf.ui.common.widget.BridgeWebViewClient
import com.ll100.leaf.ui.student_taught.ChildListener
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.EventBusRegistrar
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.KeyboardUtils
import com.ll100.leaf.utils.ScreenUtils
import com.ll100.leaf.utils.TypefaceCache
import java.io.File
import java.io.Serializable

/*
 * Other names the code of this package calls these classes by.
 */
typealias QuizMode = ExamMode
typealias QuizPageState = InputAnswerStore
typealias QuestionPageRepo = FinishedPageQuery
typealias QuestionPage = QuestionEntryView
typealias QuestionsPage = QuestionEntryView
typealias TestablePageActivity = HomeworkAnswerActivity
typealias UploadStatusFragment = TestableUploadDialogFragment
typealias UploadEvent = UploadStateEvent
typealias UploadStatusEvent = UploadStateEvent
typealias QuizEvent = PageMarker
typealias ViewEvent = PageMarker
typealias EntryChangedEvent = LongKey
typealias PageMode = ControllerBase
typealias SuiteMediaMode = EntryAudioItem
typealias FinishMediaMode = PlayAudioState
typealias FinishMode = PreviewSpeakableController
typealias LeaveConfirmable = ExitGuard
typealias AppEnv = RenderEnv
typealias MediaSourceDetailDialog = SuiteDetailDialog
typealias QuestionOptionView = OptionView
typealias QuestionView = QuestionContainerView
typealias QuestionViewProps = QuestionProps
typealias ContentStyle = HighlightedTextSegment
typealias RenderProps = HighlightedTextSegment
typealias FormattedContentView = RenderListView
typealias CompositeDisposable = io.reactivex.disposables.CompositeDisposable
typealias EvaluateMode = SpeakableEvaluator
typealias QuestionReplayMode = AnswerRecorder
typealias PaperLoader = QuizPageBuilder
typealias PaperSetup = QuizPageBuilder

/**
 * RenderProps as TestablePageFragment builds them, by name.
 */
fun RenderProps(sp: Float, lineSpace: Float, contentWidth: Int, questionId: Long?, textColor: Int) =
    HighlightedTextSegment(sp, lineSpace, contentWidth, questionId ?: -1, textColor)

/**
 * The speakable page's stages for a question's opening audio and for answering it.
 */
fun QuestionBeginMode(entry: TestPaperEntry, question: Question) =
    PlayAudioState(question.beginMediaUrl!!, question.beginMediaDuration!!.toDouble())

fun QuestionAnswerMode(entry: TestPaperEntry, question: Question) = PrepareRecordingState(question)

/**
 * A model's id, as the page code reads it.
 */
internal val BaseModel.id_2: Long
    get() = id

/**
 * A paper's questions or suites looked up by id, as the page code reads them.
 */
internal val <T> ListQuery<T>.grouper: ListQuery<T>
    get() = this

fun <T> ListQuery<T>.findLast(id: Long?): T? = find(id)

internal val <K, T> Grouper<K, T>.grouper: Grouper<K, T>
    get() = this

/**
 * Where copied photos go before they are uploaded: the app's storage folder.
 */
internal val Settings.cacheDir: File
    get() = speechOptions()

/*
 * AudioPlayer as the page code calls it.
 */
internal fun AudioPlayer.getPlayState() = state

internal fun AudioPlayer.getDuration() = duration()

internal fun AudioPlayer.prepareUri(context: Context, uri: Uri?) = prepare(context, uri)

internal fun AudioPlayer.resume() = play()

internal fun AudioPlayer.clear() = reset()

internal fun AudioPlayer.refresh() = stop()

internal val AudioPlayer.eventStream
    get() = eventSubject

internal val AudioPlayer.timeUp
    get() = timeUpdateSubject

internal val AudioPlayer.currentMediaId: String?
    get() = exoPlayer?.currentMediaItem?.mediaId

/**
 * Plays the playlist from the given item, seconds into it.
 */
internal fun AudioPlayer.seekTo(itemIndex: Int, seconds: Long) {
    exoPlayer?.seekTo(itemIndex, seconds * 1000)
}

/**
 * The panel's button state, kept in the button's tag (see QuestionSpeakablePanel.setButtonTag).
 */
internal fun QuestionSpeakablePanel.getEvaluatorControlButton() = evaluatorControlButton

internal var QuestionSpeakablePanel.buttonTag: QuestionSpeakablePanel.ButtonState?
    get() = evaluatorControlButton.tag as? QuestionSpeakablePanel.ButtonState
    set(value) {
        value?.let { setButtonTag(it) }
    }

/*
 * The utility objects, as the page code reaches them.
 */
internal val FileUtils.instance
    get() = this

internal val TypefaceCache.instance
    get() = this

internal val EventBusRegistrar.instance
    get() = this

internal val KeyboardUtils.instance
    get() = this

internal val ScreenUtils.instance
    get() = this

internal val ScreenUtils.DpConverter
    get() = this

internal fun ScreenUtils.getScreenWidth(context: Context) = screenWidth(context)

/**
 * Tracks the event with those of the items that carry event properties.
 */
internal fun AnalyticsTracker.track(event: String, vararg items: Any?) =
    trackEventWithProps(event, *items.filterIsInstance<EventPropsSource>().toTypedArray())

internal fun <T> ListQuery<T>.items() = this

fun <T> ListQuery<T>.byId() = this

internal fun <T> ListQuery<T>.findById(id: Long?): T? = find(id)

internal fun <K, T> Grouper<K, T>.find(key: K): T? = findLast(key)

/**
 * The content renderers and props, as the page code calls them.
 */
internal fun TreeBuilder.getElements() = elements

internal fun Renderable.render(env: RenderEnv, props: HighlightedTextSegment, container: ViewGroup) = setup(env, props, container)

internal var HighlightedTextSegment.top: Float
    get() = highLightPositions
    set(value) {
        highLightPositions = value
    }

internal val HighlightedTextSegment.textSize: Float
    get() = highLightPositions

internal fun ChildListener.onMediaTimingClick(timing: MediaTiming) = onExtraSelected(timing)

/**
 * The paper screen as the speakable stages reach it (the fragment's activity).
 */
internal fun FragmentActivity?.alertError(error: Throwable) = (this as BaseActivity).alertError(error)

internal fun AudioPlayer.prepare(context: Context?, uri: Uri?) = prepare(context!!, uri)

internal fun FormulaCache.fetch(models: List<Serializable>, bridge: BridgeWebViewClient) = prepareFormulas(models, bridge)

/*
 * The screen's helpers as the page code calls them.
 */
internal fun BaseActivity.showLoading(message: String) = showProgress(message)

internal fun BaseActivity.hideLoading() = dismissCurrentDialog()

internal fun BaseActivity.getRenderCache() = store

internal fun BaseActivity.getJsBridge() = bridge

internal fun BaseActivity.getStorage() = appSettings

/**
 * Where recordings are written: the app's storage folder.
 */
internal fun Settings.getRecordDir(): File = speechOptions()

internal fun BridgeWebViewClient.call(name: String, payload: String) = sendRequest(name, payload)

fun ContentRenderable(activity: BaseActivity, formulaCache: FormulaCache) = RenderEnv(activity, formulaCache)

/**
 * QuestionProps as the speakable page builds them, by name.
 */
fun QuestionPresenter(sp: Float, lineSpace: Float, contentWidth: Int, question: Question, questionNumber: String?, questionId: Long,
                      textColor: Int, isPracticeMode: Boolean, isReviewMode: Boolean) =
    QuestionProps(sp, lineSpace, contentWidth, question, questionNumber, questionId, textColor, isPracticeMode, isReviewMode)

internal fun MediaItem3.getFormattedContent() = formattedContent

internal fun FileUtils.deleteFile(path: String) = deleteFileByPath(path)

internal fun UserInput.setAnswerText(text: String?) {
    answerText = text
}

/*
 * Shows a listening-text homework: each refresh fetches the homework paper and the listening text
 * together, then shows either a start button (unfinished) or an audio panel whose playback
 * position highlights the matching passage. Content arrives as JSON, is parsed into nodes and
 * built into renderable elements, and each element's timing extras are merged into one map from
 * media timing to content path. Both highlighting during playback and seeking when an extra is
 * selected rely on that map. Starting sends a start request and opens the testing screen; a
 * matching result code saves a record and refreshes again. Network subscriptions share one
 * disposable set, which is disposed in onDestroy.
 */
package com.ll100.leaf.ui.student_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.reflect.TypeToken
import com.ll100.bang_speak.R
import com.ll100.leaf.client.HomeworkListenStart
import com.ll100.leaf.client.ListenTextRequest
import com.ll100.leaf.common.dialog.SubscribeDialog
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.model.ListenText
import com.ll100.leaf.model.HomeworkPaperHolder
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.ui.common.render.PathTokens
import com.ll100.leaf.ui.common.render.Renderable
import com.ll100.leaf.ui.common.render.TreeBuilder
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderOverrides
import com.ll100.leaf.ui.student_taught.ChildListener
import com.ll100.leaf.ui.testable.HomeworkStartSection
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.JsonCodec
import com.ll100.common.layout.ActivityLayout
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivityForResult
import kotterknife.bindView
import java.lang.reflect.Type

@ActivityLayout(R.layout.activity_homework_listening)
class ListenTextActivity : BaseWorkoutActivity(), SwipeRefreshLayout.OnRefreshListener, ChildListener {

    /**
     * Created in loadData, then replaced by the audio panel's player once setupAudioPanel runs;
     * pause, stop and seek act on whichever instance is current.
     */
    lateinit var audioPlayer: AudioPlayer

    /**
     * Assigned only inside onRefresh's zip, so methods that read it must run after a successful
     * refresh.
     */
    lateinit var listenText: ListenText

    var dialog: HomeworkPreviewState? = null
    /**
     * Timing whose window held the last reported second, or null; kept so highlighting is redrawn
     * only when it changes.
     */
    private var currentExtra: MediaTiming? = null
    private val compositeDisposable = CompositeDisposable()
    val headerView: HomeworkTestPaperHeader by bindView(R.id.homework_listen_text_header_view)
    val contentContainer: LinearLayout by bindView(R.id.content_container)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val textableFooterLayout: HomeworkStartSection by bindView(cn.jzvd.R.id.start_layout)
    val audioPanel: TestableAudioPanel by bindView(R.id.audio_panel)
    val dividerView: View by bindView(R.id.divider_view)
    val scrollView: NestedScrollView by bindView(R.id.scroll_view)
    val partitionNameText: TextView by bindView(R.id.secondary_title)

    private var contentViews: List<Renderable> = emptyList()
    /**
     * Rebuilt by renderFormattedContent; highlightAtTime searches its keys by time window, and its
     * values give the path to restyle.
     */
    private val extraMapping: MutableMap<MediaTiming, PathTokens> = mutableMapOf()

    companion object {
        // Checked against the result code, not the request code, in onActivityResult.
        val resultRequestCode: Int = 201
    }

    /**
     * Picks the first timing, in map order, with time < second < time + duration. Both bounds are
     * strict, and a missing time or duration counts as 0, so a timing with no duration never
     * matches. Example: time 3.0 and duration 2.0 match second 4.0 but not 3.0 or 5.0.
     */
    private fun highlightAtTime(second: Double) {
        val keys = extraMapping.keys
        val previous = currentExtra
        val current = keys.find { mediaTiming ->
            val performanceTime = mediaTiming.time ?: 0.0
            val duration: Double = mediaTiming.duration ?: 0.0
            performanceTime < second && second < performanceTime + duration
        }

        this.currentExtra = current

        // "not-exits" stands for no match, so moving from one gap between timings to another
        // triggers no restyle.
        val currentPath = this.currentExtra?.let { extraMapping[it] }?.path ?: "not-exits"
        val previousPath = previous?.let { extraMapping[it] }?.path ?: "not-exits"

        if (previousPath != currentPath) {
            // Every element gets both state changes followed by a base reapply; presumably an
            // element ignores a path it does not contain.
            contentViews.forEach {
                it.applyState(previousPath, "normal")
                it.applyState(currentPath, "highlight")
                it.applyBase(RenderOverrides(), false)
            }
        }


    }

    /**
     * JSON is parsed at once, but rendering is posted so the container's measured width is known;
     * text width is that width minus 20dp.
     */
    private fun renderContent() {
        contentContainer.removeAllViews()
        var formattedContentRaw = listenText.formattedContentRaw
        val type: Type = object : TypeToken<List<ContentNode2>>() {}.type
        var content = JsonCodec.fromJson<List<ContentNode2>>(formattedContentRaw, type)
        contentContainer.post {
            val props = TextProps(
                17f, 17f,
                contentContainer.measuredWidth - dip(20), -1L, ContextCompat.getColor(this, R.color.text_primary_color)
            )
            renderFormattedContent(content, props)
        }
    }

    /**
     * Resets the shared header and footer and stops the player before branching on the workout
     * state.
     */
    private fun refreshStatus() {
        bindDetailClick()
        textableFooterLayout.visibility = View.VISIBLE
        headerView.bindWorkathon(headworkListDetail)
        textableFooterLayout.startButton.isEnabled = false
        audioPlayer.stop()
        if (workoutState.isUnfinished()) {
            // 开始状态
            showStartState()
            headerView.statusTextView.text = "未完成"
            audioPanel.visibility = View.GONE
        } else {
            headerView.bindPaper(homeworkPaper!!)
            headerView.statusTextView.text = "完成"
            headerView.statusTextView.setTextColor(ContextCompat.getColor(this, R.color.color_warning))
            setupAudioPanel()
        }
    }

    /**
     * The footer is hidden in both branches. Without a media URL no panel is shown and the player
     * is not replaced; content is rendered either way.
     */
    private fun setupAudioPanel() {
        textableFooterLayout.visibility = View.GONE
        if (listenText.mediaUrl == null) {
            audioPanel.visibility = View.GONE
            textableFooterLayout.visibility = View.GONE
        } else {
            audioPanel.visibility = View.VISIBLE
            val mediaUrl = listenText.mediaUrl!!
            // Each progress tick reports the playback second, which drives highlighting.
            audioPanel.load(mediaUrl) { second ->
                highlightAtTime(second)
            }
            audioPlayer = audioPanel.audioPlayer
        }

        // 渲染内容
        renderContent()
    }

    /**
     * The subscription is checked on each tap, so subscribing in the dialog takes effect on the
     * next tap.
     */
    private fun showStartState() {
        renderContent()
        textableFooterLayout.startButton.isEnabled = true
        audioPlayer.reset()
        headerView.spentTimeTextView.text = "所用时间: 尚未完成"
        textableFooterLayout.bindCourseware(listenText)
        textableFooterLayout.startButton.setOnClickListener {
            if (!account.subscribed(homework.ticketCode)) {
                SubscribeDialog(this, appSettings, account, homework.ticketCode, true).show()
            } else {
                loadAndStartTesting()
            }
        }
    }

    /**
     * Setting isRefreshing from code does not notify the refresh listener, so onRefresh is called
     * directly after the spinner is shown.
     */
    private fun refreshWithSpinner() {
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    private fun fetchListenText(): Observable<ListenText> {
        return ListenTextRequest().also {
            it.setToken(homework.coursewareToken)
        }.let { executeRequest(it) }
    }

    /**
     * The dialog is built on click, so it uses the paper and text from the latest refresh.
     */
    private fun bindDetailClick() {
        headerView.detailShowTextView.setOnClickListener {
            dialog = HomeworkPreviewState(this, headworkListDetail, homework, homeworkPaper, null, listenText.code)
            dialog?.show()
        }
    }

    /**
     * On success the start response is passed on as the record info. The keep-screen-on flag set
     * here is cleared in onActivityResult.
     */
    private fun loadAndStartTesting() {
        showProgress("作业加载中, 请稍后....")

        compositeDisposable.add(HomeworkListenStart()
            .apply {
                prepareStart()
                setHomework(homework)
            }
            .let { executeRequest(it) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                dismissCurrentDialog()
                mixpanel.track("学生开始作业练习", headworkListDetail, homework, headworkListDetail.clazz, homework.schoolbook, listenText)
                startActivityForResult<ListenTextTestingActivity>(0,
                    "listenText" to listenText,
                    "homework" to homework,
                    "workathon" to headworkListDetail,
                    "listenTextRecordInfo" to it,
                    "subject" to subject,
                )
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }, {
                dismissCurrentDialog()
                alertError(it)
            }))
    }


    /**
     * Each node visits the builder, whose elements replace the previous content views; the mapping
     * is cleared so stale paths do not survive.
     */
    fun renderFormattedContent(formattedContent: List<ContentNode2>, props: TextProps) {
        val builder = TreeBuilder(null)
        formattedContent.forEach { node ->
            node.accept(builder)
        }
        contentViews = builder.elements
        extraMapping.clear()

        val env = RenderEnv(this, store)
        // Passes this activity as the listener, which is how onExtraSelected receives selections.
        contentViews.forEach { ele ->
            ele.setup(env, props, contentContainer, this)
        }

        // 收集时间片段与内容路径的映射
        contentViews.forEach {
            val extras = it.collectExtras()
            // Timings equal to existing keys overwrite their earlier path.
            extraMapping.putAll(extras)
        }
    }

    /**
     * A null extra is ignored; otherwise the player seeks and the panel shows the new position
     * against the full duration.
     */
    override fun onExtraSelected(extra: MediaTiming?) {
        if (extra != null) {
            audioPlayer.seekTo(extra.time)
            audioPanel.updateProgress(extra.time, audioPlayer.duration())
        }
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)

        setToolbarTitle(homework.coursewareName)
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        showProgress("正在加载数据...")

        updateBottomPadding(swipeRefreshLayout)

        partitionNameText.visibility = View.VISIBLE
        // listOfNotNull drops a null subhead, giving either "课本听力" alone or "课本听力 - " followed by
        // the subhead.
        partitionNameText.text = listOfNotNull("课本听力", homework.coursewareSubhead).joinToString(" - ")
        headerView.statusTextView.visibility = View.VISIBLE
        headerView.bindWorkathon(headworkListDetail)

        // Must be assigned before refreshWithSpinner, because refreshStatus stops this player.
        audioPlayer = AudioPlayer()

        swipeRefreshLayout.setOnRefreshListener(this)
        refreshWithSpinner()

        // 添加NestedScrollView的滚动监听器
        scrollView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY > 0) {
                swipeRefreshLayout.isEnabled = false // 禁用下拉刷新
                dividerView.visibility = View.VISIBLE // 显示分隔线
            } else {
                swipeRefreshLayout.isEnabled = true // 启用下拉刷新
                dividerView.visibility = View.GONE // 隐藏分隔线
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cleared for any result, including a cancelled test.
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (resultCode == resultRequestCode) {
            HomeworkRecordSaver(this).save(homework)
            refreshWithSpinner()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        audioPlayer.stop()
        super.onDestroy()
    }

    override fun onPause() {
        audioPlayer.pause()
        super.onPause()
    }

    /**
     * zip emits only after both requests succeed; if either fails, the error alert is shown. The
     * combiner stores both results in fields before switching to the main thread. doFinally stops
     * the spinner and dismisses the progress dialog on success and on failure alike.
     */
    override fun onRefresh() {
        compositeDisposable.add(Observable.zip(fetchHomeworkPaper(),
            fetchListenText(),
            BiFunction { paperBox: HomeworkPaperHolder, listenText: ListenText ->
                homeworkPaper = paperBox.homeworkPaper
                this.listenText = listenText
                "OK"
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { swipeRefreshLayout.setRefreshing(false); dismissCurrentDialog(); }
            .subscribe(
                {
                    headerView.bindPaper(homeworkPaper)
                    refreshStatus()
                },
                {
                    alertError(it)
                }
            ))
    }
}

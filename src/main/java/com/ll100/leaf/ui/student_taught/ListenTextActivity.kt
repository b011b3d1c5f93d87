/*
 * Shows a courseware's listening text, with its audio, and highlights the passage being played.
 * loadData reads the courseware and schoolbook from the bucket, sets up the header and
 * pull-to-refresh, then starts onRefresh. onRefresh fetches the ListenText, and loadListenAudio
 * renders its blocks and loads its audio. renderBlocks builds a map from each MediaTiming to a
 * block path. The audio progress callback (onAudioTime) uses that map to move the highlight, and
 * onExtraSelected uses a chosen timing to seek the player.
 */
package com.ll100.leaf.ui.student_taught

import com.ll100.common.layout.ActivityLayout
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.reflect.TypeToken
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.base.FormulaCache
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ListenTextRequest
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.model.ListenText
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.render.PathTokens
import com.ll100.leaf.ui.common.render.Renderable
import com.ll100.leaf.ui.common.render.TreeBuilder
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderOverrides
import com.ll100.leaf.ui.teacher_taught.StudyTestableHeader
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.ui.testable.TestableDetailDialog
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.JsonCodec
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.dip
import timber.log.Timber

@ActivityLayout(R.layout.activity_study_listening)
class ListenTextActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener, ChildListener {
    val headerView: StudyTestableHeader by bindView(R.id.study_test_paper_header_view)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)

    val contentContainer: LinearLayout by bindView(R.id.content_container)
    val audioPanel: TestableAudioPanel by bindView(R.id.audio_panel)
    val dividerView: View by bindView(R.id.divider_view)
    val scrollView: NestedScrollView by bindView(R.id.scroll_view)
    val partitionNameText: TextView by bindView(R.id.secondary_title)

    lateinit var schoolbook: Schoolbook
    lateinit var courseware: Courseware2
    lateinit var audioPlayer: AudioPlayer
    lateinit var listenText: ListenText
    /**
     * The timing whose block is highlighted now, or null when the playback position lies outside
     * every timed range.
     */
    private var currentExtra: MediaTiming? = null

    private var blockViews: List<Renderable> = ArrayList()
    /**
     * Rebuilt on each render; the path of each entry names the block that applyState changes for
     * that timing.
     */
    private val extraMapping: MutableMap<MediaTiming, PathTokens> = mutableMapOf()

    // Moves the highlight to the block whose time range contains the playback position.
    private fun onAudioTime(second: Double) {
        // Matches strictly inside the range, with a missing time or duration read as 0: time 3.0
        // and duration 2.0 match 4.0 but not 3.0 or 5.0. If ranges overlap, the first key in the
        // map's order wins.
        val nextExtra = extraMapping.keys.firstOrNull { extra ->
            val time = extra.time ?: 0.0
            val duration = extra.duration ?: 0.0
            time < second && second < time + duration
        }
        val previousExtra = currentExtra
        currentExtra = nextExtra
        // The shared fallback string makes "no block" on two ticks in a row compare equal, so no
        // redraw happens while playback stays outside every range.
        val oldPath = previousExtra?.let { extraMapping[it]?.path } ?: "not-exits"
        val newPath = nextExtra?.let { extraMapping[it]?.path } ?: "not-exits"
        // Redraws only when the highlighted path changes. Each block gets both state calls because
        // any of them may contain the old or new path.
        if (oldPath != newPath) {
            blockViews.forEach {
                it.applyState(oldPath, "normal")
                it.applyState(newPath, "highlight")
                it.applyBase(RenderOverrides(), false)
            }
        }
    }

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)

        // The bucket must hold these keys with these exact types, or the casts throw.
        courseware = bucket.get("courseware") as Courseware2
        this.schoolbook = bucket.get("schoolbook") as Schoolbook

        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        updateBottomPadding(contentContainer)

        setToolbarTitle(courseware.name)
        partitionNameText.text = listOfNotNull("课本听力", courseware.subhead).joinToString(" - ")
        headerView.reset()
        headerView.bind(courseware)
        headerView.detailTextView.setOnClickListener {
            val dialog = TestableDetailDialog(this, courseware, this.schoolbook)
            dialog.show()
        }

        audioPlayer = AudioPlayer()

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting waits until the view is attached, so the spinner shows before the first load.
        swipeRefreshLayout.post{
            swipeRefreshLayout.setRefreshing(true)
            onRefresh()
        }

        // Pull-to-refresh is allowed only at the very top, so scrolling back up through the
        // content does not start a reload.
        scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY > 0) {
                swipeRefreshLayout.isEnabled = false
                dividerView.visibility = View.VISIBLE
            } else {
                swipeRefreshLayout.isEnabled = true
                dividerView.visibility = View.GONE
            }
        })

    }

    override fun onDestroy() {
        audioPlayer.stop()
        super.onDestroy()
    }

    override fun onPause() {
        audioPlayer.pause()
        super.onPause()
    }

    override fun onRefresh() {
        showProgress("正在载入内容...")
        val request = ListenTextRequest()
        request.setToken(courseware.token)
        // doFinally runs after both success and error, so the progress dialog and spinner are
        // always cleared.
        executeRequest<ListenText>(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                dismissCurrentDialog()
                swipeRefreshLayout.isRefreshing = false
            }
            .subscribe({
                listenText = it
                loadListenAudio()
            }, {
                alertError(it)
            })
    }

    private fun loadListenAudio() {
        // Stops the current player before the panel may replace it, so a refresh does not leave
        // old audio playing.
        audioPlayer.stop()

        renderContent()
        if (!listenText.mediaUrl.isNullOrEmpty()) {
            audioPanel.visibility = View.VISIBLE
            audioPanel.load(listenText.mediaUrl!!) {
                onAudioTime(it)
            }
            // From here on, pause, stop and seek act on the panel's player. The player made in
            // loadData stays in use only when there is no media URL.
            audioPlayer = audioPanel.audioPlayer
        } else {
            audioPanel.visibility = View.GONE
        }

        Timber.d("ListenText: %s", listenText.id)
    }

    private fun renderContent() {
        contentContainer.removeAllViews()
        val listType = object : TypeToken<List<ContentNode2>>() {}.type
        val formattedContent = JsonCodec.fromJson2<List<ContentNode2>>(listenText.formattedContentRaw, listType)
        // Deferred until layout, so measuredWidth is known; the text width is the container's
        // width minus 20dp.
        contentContainer.post {
            val props = TextProps(17f, 17f, contentContainer.measuredWidth - dip(20), -1L, ContextCompat.getColor(this, R.color.text_primary_color))
            renderBlocks(formattedContent, props)
        }
    }

    fun renderBlocks(formattedContent: List<ContentNode2>, props: TextProps) {
        val builder = TreeBuilder(null)
        for (block in formattedContent) {
            block.accept(builder)
        }
        blockViews = builder.elements
        // Cleared so that timings from an earlier refresh cannot match the new blocks.
        extraMapping.clear()
        val env = RenderEnv(this, getStore())
        blockViews.forEach {
            it.setup(env, props, contentContainer, this)
        }
        blockViews.forEach {
            // Timings are gathered only after every block is set up. A repeated key keeps the path
            // from the later block.
            extraMapping += it.collectExtras()
        }
    }

    override fun onExtraSelected(extra: MediaTiming?) {
        if (extra != null) {
            // A null selection is ignored. Otherwise the player seeks, and the panel's progress is
            // set to the same position against the player's duration.
            audioPlayer.seekTo(extra.time)
            audioPanel.updateProgress(extra.time, audioPlayer.duration())
        }
    }

}

/**
 * Resets the header by showing its unfinished times.
 */
private fun StudyTestableHeader.reset() = showUnfinishedTimes()

private fun StudyTestableHeader.bind(courseware: Courseware2) = bindEstimateTime(courseware)

/**
 * Exposes the activity's store so that RenderEnv can be built from inside the activity.
 */
private fun BaseActivity3.getStore(): FormulaCache = store

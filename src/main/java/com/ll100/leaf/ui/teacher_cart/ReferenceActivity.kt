/*
 * Shows one teaching reference: it loads the reference by its token, renders its formatted content
 * into a container, and attaches a video player, an audio panel or neither, depending on the media
 * type. `loadData` reads the reference from `bucket` and wires up the header, the refresh and the
 * scroll handling, then starts the first load through `onRefresh`. Each refresh runs
 * `loadReference` and then `showReference`. The audio player and the video view are paused in
 * `onPause` and released in `onDestroy`.
 */
package com.ll100.leaf.ui.teacher_cart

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
import com.ll100.leaf.client.ReferenceByTokenRequest
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.model.MediaType
import com.ll100.leaf.model.Reference
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderListView
import com.ll100.leaf.ui.teacher_taught.StudyTestableHeader
import com.ll100.leaf.ui.teacher_taught.TeacherTaughtFooterSection
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.ui.testable.TestableDetailDialog
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.JsonCodec
import io.reactivex.android.schedulers.AndroidSchedulers
import com.ll100.common.layout.ActivityLayout
import kotterknife.bindView
import org.jetbrains.anko.dip
import timber.log.Timber

@ActivityLayout(R.layout.activity_teacher_study_reading)
class ReferenceActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {

    val headerView by bindView<StudyTestableHeader>(R.id.study_test_paper_header_view)
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    val container by bindView<LinearLayout>(R.id.content_container)
    val videoView by bindView<CommonVideoView>(R.id.reference_video_view)
    val footerSection by bindView<TeacherTaughtFooterSection>(R.id.start_layout)
    val audioPanel by bindView<TestableAudioPanel>(R.id.audio_panel)

    val partitionNameText by bindView<TextView>(R.id.secondary_title)
    val dividerView by bindView<View>(R.id.divider_view)
    val scrollView by bindView<NestedScrollView>(R.id.scroll_view)

    /**
     * Assigned in `loadData` before the first refresh is posted, so `loadReference` can read its
     * token.
     */
    lateinit var reference: Reference
    /**
     * Set only when an audio reference is shown, so the lifecycle callbacks can pause and release
     * the panel's player.
     */
    private var audioPlayer: AudioPlayer? = null

    /**
     * Requires a non-null `mediaUrl`; the `!!` throws otherwise.
     */
    private fun showVideo(reference: Reference) {
        videoView.visibility = View.VISIBLE
        audioPanel.visibility = View.GONE
        videoView.loadVideo(reference.mediaUrl!!)
    }

    private fun showReference(reference: Reference) {

        // Clears earlier content so that repeated refreshes don't append a second copy.
        container.removeAllViews()

        // A `TypeToken` keeps the generic `List<ContentNode2>` type, which would otherwise be
        // erased, for the JSON decoder.
        val type = object : TypeToken<List<ContentNode2>>() {}.type
        val blocks: List<ContentNode2> = JsonCodec.fromJson2(reference.formattedContentRaw, type)
        // The container width is only known once it has been laid out
        container.post {
            // Text width is the container width less 20dp of padding, e.g. 1080px measured minus
            // `dip(20)` = 60px at density 3 gives 1020px.
            val props = TextProps(17f, 17f, container.measuredWidth - dip(20), -1, ContextCompat.getColor(this, R.color.text_primary_color))
            this.renderFormattedContent(blocks, props)
        }


        // Video hides the audio panel and audio hides the video view; any other media type hides
        // both.
        if (reference.mediaType == MediaType.video) {
            showVideo(reference)
        } else if (reference.mediaType == MediaType.audio) {
            audioPanel.visibility = View.VISIBLE
            audioPanel.load(reference.mediaUrl!!)
            // Keeps the panel's player so that `onPause` and `onDestroy` can reach it.
            audioPlayer = audioPanel.audioPlayer
            videoView.visibility = View.GONE
        } else {
            videoView.visibility = View.GONE
            audioPanel.visibility = View.GONE
        }
    }

    private fun loadReference() {
        val request = ReferenceByTokenRequest().apply {
            initRequest()
            setToken(reference.token)
        }

        executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                swipeRefreshLayout.isRefreshing = false
                dismissCurrentDialog()
            }
            .subscribe({
                showReference(it)
            }, {
                // A failed load shows the error and closes the screen rather than leaving it
                // empty.
                alertErrorAndFinish(it)
            })
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)

        showProgress("正在载入内容...")

        // The bucket entry must be a `Reference`; the hard cast throws otherwise.
        reference = bucket.get("reference") as Reference
        setToolbarTitle(reference.name)

        // The secondary title is only ever made visible here, and only for a non-blank subhead.
        if (!reference.subhead.isNullOrBlank()) {
            partitionNameText.visibility = View.VISIBLE
            partitionNameText.text = reference.subhead
        }

        Timber.d("Courseware: %s", reference.id)


        headerView.showUnrecordedTimes()
        headerView.bindEstimateTime(reference)

        headerView.detailTextView.setOnClickListener {
            TestableDetailDialog(this, reference, null).show()
        }

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so the first load starts after layout; the spinner stays off because the progress
        // dialog already shows loading.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = false
            this.onRefresh()
        }

        footerSection.visibility = View.GONE

        // Pull-to-refresh works only at the top of the scroll; once scrollY is above 0 it is
        // disabled and the divider appears, e.g. scrollY 0 re-enables it and hides the divider.
        scrollView.setOnScrollChangeListener { v: NestedScrollView?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int ->
            if (scrollY > 0) {
                swipeRefreshLayout.isEnabled = false
                dividerView.visibility = View.VISIBLE
            } else {
                swipeRefreshLayout.isEnabled = true
                dividerView.visibility = View.GONE
            }
        }
    }

    protected override fun onDestroy() {
        audioPlayer?.release()
        videoView.stopVideo()
        super.onDestroy()
    }

    override fun onPause() {
        audioPlayer?.pause()
        videoView.releaseVideo()

        super.onPause()
    }
    override fun onRefresh() {
        loadReference()
    }

    /**
     * Renders the content nodes straight into `container`, appending to whatever views it already
     * holds.
     */
    fun renderFormattedContent(formattedContent: List<ContentNode2>, props: TextProps) {
        RenderListView(RenderEnv(this, store)).render(
            formattedContent,
            props,
            container,
            null
        )
    }
}

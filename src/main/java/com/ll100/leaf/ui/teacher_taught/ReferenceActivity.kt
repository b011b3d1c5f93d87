/*
 * Shows a courseware's reference material (formatted text plus an optional video or audio) and
 * lets the teacher publish the courseware to a class. loadData reads the courseware, schoolbook
 * and textbook from the bucket and the homework list from the intent. It then wires the header,
 * footer and scroll behaviour, and posts the first onRefresh. Each refresh calls requestReference,
 * which fetches the Reference by courseware token and hands it to renderReference on the main
 * thread. The audio player kept from that render is paused in onPause and released in onDestroy,
 * and the video view is released or stopped there too.
 */
package com.ll100.leaf.ui.teacher_taught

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
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Reference
import com.ll100.leaf.model.MediaType
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderListView
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.ui.testable.TestableDetailDialog
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.JsonCodec
import kotterknife.bindView
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.dip
import org.jetbrains.anko.intentFor
import timber.log.Timber
import java.io.Serializable

@com.ll100.common.layout.ActivityLayout(R.layout.activity_teacher_study_reading)
class ReferenceActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Assigned in loadData; requestReference reads its token, so no refresh may run before
     * loadData has set it.
     */
    lateinit var courseware: Courseware2
    lateinit var schoolbook: Schoolbook
    lateinit var textbook: Textbook
    /**
     * Set only when the loaded reference is audio and stays null otherwise, which is why the
     * lifecycle methods use safe calls.
     */
    private var audioPlayer: AudioPlayer? = null

    private var homeworks: List<Courseware> = ArrayList()
    val headerView: StudyTestableHeader by bindView(R.id.study_test_paper_header_view)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    val videoView: CommonVideoView by bindView(R.id.reference_video_view)
    val audioPanel: TestableAudioPanel by bindView(R.id.audio_panel)
    val footerSection: TeacherTaughtFooterSection by bindView(R.id.start_layout)
    val dividerView: View by bindView(R.id.divider_view)
    val scrollView: NestedScrollView by bindView(R.id.scroll_view)
    val partitionNameText: TextView by bindView(R.id.secondary_title)
    val container: LinearLayout by bindView(R.id.content_container)

    /**
     * Relies on mediaUrl being present for video references; the non-null assertion throws if it
     * is null.
     */
    private fun showVideo(reference: Reference) {
        videoView.visibility = View.VISIBLE
        audioPanel.visibility = View.GONE
        videoView.loadVideo(reference.mediaUrl!!)
    }

    /**
     * Clearing the container first makes a refresh replace the rendered content instead of
     * appending a second copy.
     */
    private fun renderReference(reference: Reference) {
        showProgress("加载中，请稍后")
        container.removeAllViews()
        // The TypeToken keeps the List<ContentNode2> element type, which a plain class literal
        // would lose to generic erasure.
        val formattedContent = JsonCodec.fromJson<List<ContentNode2>>(reference.formattedContentRaw, object : TypeToken<List<ContentNode2>>() {}.type)
        // Posted so measuredWidth is known after layout; for example, a 1080px-wide container
        // gives a text width of 1080 minus dip(20).
        container.post {
            val props = TextProps(
                17f,
                17f,
                container.measuredWidth - dip(20),
                -1,
                ContextCompat.getColor(this, R.color.text_primary_color)

            )
            renderFormattedContent(formattedContent, props)
        }
        // The media type decides which single player is visible; any other type hides both.
        if (reference.mediaType == MediaType.video) {
            showVideo(reference)
        } else if (reference.mediaType == MediaType.audio) {
            audioPanel.visibility = View.VISIBLE
            audioPanel.load(reference.mediaUrl!!)
            // Keeps the panel's player so onPause and onDestroy can pause and release it.
            audioPlayer = audioPanel.audioPlayer
            videoView.visibility = View.GONE
        } else {
            videoView.visibility = View.GONE
            audioPanel.visibility = View.GONE
        }
    }

    private fun requestReference() {
        val request = ReferenceByTokenRequest()
        request.initRequest()
        request.setToken(courseware.token)
        // doFinally stops the pull-to-refresh spinner and dismisses the current dialog on both
        // success and failure; a failed request alerts and finishes the screen.
        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false; dismissCurrentDialog() }
                .subscribe({ renderReference(it) }, { alertErrorAndFinish(it) })
    }

    fun renderFormattedContent(formattedContent: List<ContentNode2>, props: TextProps) {
        RenderListView(RenderEnv(this, store)).render(formattedContent, props, container, null)
    }

    fun publishToClazz() {
        // The single selection carries the schoolbook and textbook ids and is cast to Serializable
        // so it can travel as an intent extra.
        startActivity(intentFor<ClazzListActivity>("choseCoursewares" to (listOf(CoursewareSelection(courseware, null, schoolbook.id, textbook.id)) as Serializable), "subjectId" to schoolbook.subjectId))
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        showProgress("正在载入内容...")
        // These casts fail if an entry is missing or of another type, so callers must put all
        // three into the bucket.
        courseware = bucket.get("courseware") as Courseware2
        schoolbook = bucket.get("schoolbook") as Schoolbook
        textbook = bucket.get("textbook") as Textbook
        homeworks = intent.extras?.getSerializable("homeworks") as List<Courseware>
        setToolbarTitle(courseware.name)
        updateBottomPadding(footerSection)
        // The secondary title is shown only for a non-blank subhead; otherwise it keeps its layout
        // visibility.
        if (!courseware.subhead.isNullOrBlank()) {
            partitionNameText.visibility = View.VISIBLE
            partitionNameText.text = courseware.subhead
        }

        Timber.d("Courseware: %s", courseware.id)
        headerView.showUnrecordedTimes()
        headerView.bindEstimateTime(courseware)
        headerView.detailTextView.setOnClickListener { TestableDetailDialog(this, courseware, schoolbook).show() }
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posted so the first load starts after the view is attached; the spinner is forced off
        // because the progress dialog already signals loading.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = false
            onRefresh()
        }
        footerSection.visibility = View.VISIBLE
        footerSection.startTestingTextView.visibility = View.GONE
        footerSection.bindHomeworks(homeworks)
        footerSection.publishButton.setOnClickListener { publishToClazz() }
        // Pull-to-refresh works only at the top: scrollY 0 enables it and hides the divider, while
        // scrollY 120 disables it and shows the divider.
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
        requestReference()
    }
}

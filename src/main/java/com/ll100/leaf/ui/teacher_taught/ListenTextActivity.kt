/*
 * Shows a listening text for a courseware, plays its audio and highlights the passage being heard.
 * loadData reads the courseware, schoolbook, textbook and homework list, wires the header, footer
 * and scroll behaviour, then starts onRefresh, which fetches the ListenText by the courseware
 * token. On success setupAudio renders the parsed content blocks and loads the audio into the
 * panel, whose position callback drives highlightAt through extraMapping. A tapped segment comes
 * back through onExtraSelected to seek the player.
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
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.TeacherListenTextRequest
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.model.ListenText
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.render.PathTokens
import com.ll100.leaf.ui.common.render.Renderable
import com.ll100.leaf.ui.common.render.TreeBuilder
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderOverrides
import com.ll100.leaf.ui.student_taught.ChildListener
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.ui.testable.TestableDetailDialog
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.JsonCodec
import io.reactivex.android.schedulers.AndroidSchedulers
import org.jetbrains.anko.dip
import org.jetbrains.anko.startActivity
import timber.log.Timber
import java.io.Serializable

@com.ll100.common.layout.ActivityLayout(R.layout.activity_teacher_study_listening)
class ListenTextActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener, ChildListener {
  /**
   * Created in loadData and replaced by the audio panel's player once audio loads, so pause and
   * release act on whichever player is current.
   */
  lateinit var audioPlayer: AudioPlayer
  lateinit var textbook: Textbook
  lateinit var courseware: Courseware2
  lateinit var schoolbook: Schoolbook
  private var homeworks: List<Courseware> = ArrayList()
  /**
   * Segment currently highlighted; null while playback lies outside every timed segment.
   */
  private var currentExtra: MediaTiming? = null
  private var renderers: List<Renderable> = ArrayList()
  /**
   * Maps each timed segment to the render path it highlights and is rebuilt on every render; its
   * insertion order means the earliest collected segment wins when ranges overlap in highlightAt.
   */
  private val extraMapping = LinkedHashMap<MediaTiming, PathTokens>()
  lateinit var listenText: ListenText

  val headerView: StudyTestableHeader
    get() = findViewById(R.id.study_test_paper_header_view)

  val swipeRefreshLayout: SwipeRefreshLayout
    get() = findViewById(R.id.swipe_refresh_layout)

  val audioPanel: TestableAudioPanel
    get() = findViewById(R.id.audio_panel)

  val contentContainer: LinearLayout
    get() = findViewById(R.id.content_container)

  val footerSection: TeacherTaughtFooterSection
    get() = findViewById(R.id.start_layout)

  val dividerView: View
    get() = findViewById(R.id.divider_view)

  val scrollView: NestedScrollView
    get() = findViewById(R.id.scroll_view)

  val coursewareTypeTitle: TextView
    get() = findViewById(R.id.courseware_type_title)

  @Throws(AccountInvalidException::class)
  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)
    courseware = bucket.get("courseware") as Courseware2
    schoolbook = bucket.get("schoolbook") as Schoolbook
    textbook = bucket.get("textbook") as Textbook
    homeworks = intent.extras?.getSerializable("homeworks") as List<Courseware>
    setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
    updateBottomPadding(footerSection)
    setToolbarTitle(courseware.name)
    // Drops a null subhead: with subhead "Unit 1" the title reads label - Unit 1, and with none it
    // is the label alone.
    coursewareTypeTitle.text = listOfNotNull("课本听力", courseware.subhead).joinToString(" - ")
    headerView.showUnrecordedTimes()
    headerView.bindEstimateTime(courseware)
    headerView.detailTextView.setOnClickListener {
      val dialog = TestableDetailDialog(this@ListenTextActivity, courseware, schoolbook)
      dialog.show()
    }
    audioPlayer = AudioPlayer()

    swipeRefreshLayout.setOnRefreshListener(this)
    // Posted so the spinner shows once the layout is attached, then the first load runs as if the
    // user had pulled to refresh.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }

    footerSection.setVisibility(View.VISIBLE)
    footerSection.bindHomeworks(homeworks)
    footerSection.startTestingTextView.setVisibility(View.GONE)
    footerSection.publishButton.setOnClickListener {
      openClazzList()
    }

    // Pull-to-refresh is enabled only at the very top; once scrollY > 0 it is disabled so a
    // downward drag in the content is not taken as a refresh, and the divider appears.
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
    audioPlayer.release()
    super.onDestroy()
  }

  override fun onPause() {
    audioPlayer.pause()
    super.onPause()
  }

  // Moves the highlight to the segment whose time range contains the playback position.
  private fun highlightAt(second: Double) {
    val old = currentExtra
    // Matches strictly inside the range, with a null time or duration counted as 0: a segment at
    // 3.0 with duration 2.0 matches 4.0 but neither 3.0 nor 5.0.
    val found = extraMapping.keys.firstOrNull { second > (it.time ?: 0.0) && second < (it.time ?: 0.0) + (it.duration ?: 0.0) }
    currentExtra = found

    // The placeholder path stands for no segment, so entering a segment from none, or leaving one,
    // still compares as a change.
    val newPath = currentExtra?.let { extraMapping[it]?.path } ?: "not-exits"
    val oldPath = old?.let { extraMapping[it]?.path } ?: "not-exits"
    // Renderers are touched only when the path changes, so repeated position callbacks inside one
    // segment do nothing; the old path is reset before the new one is highlighted.
    if (oldPath != newPath) {
      renderers.forEach {
        it.applyState(oldPath, "normal")
        it.applyState(newPath, "highlight")
        it.applyBase(RenderOverrides(), false)
      }
    }
  }

  override fun onRefresh() {
    showProgress("正在载入内容...")
    val request = TeacherListenTextRequest()
    request.configureRequest()
    request.setToken(courseware.token)
    // doAfterTerminate runs after both success and error, so the progress dialog and spinner close
    // either way.
    executeRequest(request).observeOn(AndroidSchedulers.mainThread()).doAfterTerminate {
      dismissCurrentDialog()
      swipeRefreshLayout.isRefreshing = false
    }.subscribe(
        {
          listenText = it
          setupAudio()
        },
        {
          alertError(it)
        }
    )
  }

  private fun renderContent() {
    contentContainer.removeAllViews()

    val formattedContentRaw = listenText.formattedContentRaw
    val type = object : TypeToken<List<ContentNode2>>() {}.type
    // formattedContentRaw holds a JSON array of content nodes; the TypeToken gives the parser the
    // list's element type.
    val formattedContent = JsonCodec.fromJson<List<ContentNode2>>(formattedContentRaw, type)
    // Posted so measuredWidth is known; text wraps at the container width less 20dp.
    contentContainer.post {
      val props = TextProps(
          17f,
          17f,
          contentContainer.measuredWidth - dip(20),
          -1L,
          ContextCompat.getColor(this@ListenTextActivity, R.color.text_primary_color)
      )

      renderBlocks(formattedContent, props)
    }
  }

  fun renderBlocks(formattedContent: List<ContentNode2>, props: TextProps) {
    // The builder visits each node and collects the renderables it produces, replacing the list
    // highlightAt works on.
    val builder = TreeBuilder(null)
    formattedContent.forEach { it.accept(builder) }
    renderers = builder.elements

    val env = RenderEnv(this, store)
    renderers.forEach {
      it.setup(env, props, contentContainer, this)
    }

    // Timings are gathered only after setup, so until this posted render runs highlightAt finds no
    // segment.
    extraMapping.clear()
    renderers.forEach {
      extraMapping.putAll(it.collectExtras())
    }
  }

  private fun setupAudio() {
    // Releases the current player before re-rendering and loading, so a refresh does not leave
    // earlier audio playing.
    audioPlayer.release()
    renderContent()

    val audioId = listenText.mediaUrl
    if (audioId.isNullOrEmpty()) {
      audioPanel.visibility = View.GONE
    } else {
      audioPanel.visibility = View.VISIBLE
      audioPanel.load(audioId) {
        highlightAt(it)
      }
      audioPlayer = audioPanel.audioPlayer
    }

    Timber.d("ListenText: %s", listenText.id)
  }

  override fun onExtraSelected(extra: MediaTiming?) {
    // A null extra is ignored; otherwise the player jumps to the segment start and the panel's
    // progress moves to match.
    extra?.let {
      audioPlayer.seekTo(extra.time)
      audioPanel.updateProgress(extra.time, audioPlayer.duration())
    }
  }

  /**
   * Passes a one-item selection of this courseware with its schoolbook and textbook ids, plus the
   * subject id.
   */
  fun openClazzList() {
    startActivity<ClazzListActivity>(
        "choseCoursewares" to listOf(CoursewareSelection(courseware, null, schoolbook.id, textbook.id)) as Serializable,
        "subjectId" to schoolbook.subjectId)
  }
}

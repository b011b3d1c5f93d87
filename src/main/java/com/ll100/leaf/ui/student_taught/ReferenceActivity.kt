/*
 * Shows one reference item of a courseware: the item is fetched by the courseware token, its
 * formatted content blocks are rendered into the content container, and a video player, an audio
 * panel or neither is shown according to its media type. loadData reads the courseware and
 * schoolbook from the bucket, fills the header and VIP warning, and triggers the first load
 * through onRefresh. Pull-to-refresh reruns the same load and is allowed only while the page is
 * scrolled to the top. Account events posted on EventBus re-check the VIP warning. Media players
 * are paused or released in onPause and onDestroy.
 */
package com.ll100.leaf.ui.student_taught

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.jzvd.Jzvd
import com.google.gson.reflect.TypeToken
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.StudentReferenceRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.ContentNode2
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Reference
import com.ll100.leaf.model.MediaType
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.account.VipWarningView
import com.ll100.leaf.ui.common.testable.CommonVideoView
import com.ll100.leaf.ui.common.testable.TextProps
import com.ll100.leaf.ui.common.testable.RenderEnv
import com.ll100.leaf.ui.common.testable.RenderListView
import com.ll100.leaf.ui.teacher_taught.StudyTestableHeader
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.ui.testable.TestableDetailDialog
import com.ll100.leaf.utils.AudioPlayer
import com.ll100.leaf.utils.JsonCodec
import com.ll100.common.layout.ActivityLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.dip
import timber.log.Timber
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

@ActivityLayout(R.layout.activity_study_reading)
class ReferenceActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {

  val vipWarningView: VipWarningView by bindView(R.id.study_reference_vip_warning)
  val headerView: StudyTestableHeader by bindView(R.id.study_test_paper_header_view)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
  val videoView: CommonVideoView by bindView(R.id.reference_video_view)
  val audioPanel: TestableAudioPanel by bindView(R.id.audio_panel)
  val dividerView: View by bindView(R.id.divider_view)
  val scrollView: NestedScrollView by bindView(R.id.scroll_view)
  val partitionNameText: TextView by bindView(R.id.secondary_title)
  val container: LinearLayout by bindView(R.id.content_container)
  lateinit var courseware: Courseware2
  lateinit var schoolbook: Schoolbook
  lateinit var account: Account
  /**
   * Set only when an audio reference is rendered and stays null otherwise, so onPause and
   * onDestroy use safe calls on it.
   */
  private var audioPlayer: AudioPlayer? = null
  /**
   * Requires mediaUrl to be non-null; the !! throws if it is not.
   */
  private fun showVideo(reference: Reference) {
    videoView.visibility = View.VISIBLE
    audioPanel.visibility = View.GONE
    videoView.loadVideo(reference.mediaUrl!!)
  }

  /**
   * Called from loadData and on every Account event, so the banner follows the subscription state
   * for the courseware's ticketCode.
   */
  private fun refreshVipWarning() {
    val ticketCode = courseware.ticketCode
    if (account.subscribed(ticketCode)) {
      vipWarningView.visibility = View.GONE
    }
    else {
      vipWarningView.visibility = View.VISIBLE
      vipWarningView.setup(account, appSettings, ticketCode, this)
    }
  }

  private fun renderReference(reference: Reference) {
    // Clearing first keeps a pull-to-refresh from appending a second copy of the blocks.
    container.removeAllViews()
    val blocks: List<ContentNode2> = JsonCodec.fromJson2(reference.formattedContentRaw, object : TypeToken<List<ContentNode2>>() {}.type)
    // Posting defers rendering until after layout, so measuredWidth is known; for example 1080 px
    // at density 3 gives 1080 - 60 = 1020 px of text width.
    container.post {
      renderContent(blocks, TextProps(17.0f, 17.0f, container.measuredWidth - dip(20), -1L, ContextCompat.getColor(this, R.color.text_primary_color)))
    }
    when {
      // Compared by identity against the enum values; any other or null mediaType falls to the
      // else branch and hides both players.
      reference.mediaType === MediaType.video -> {
        showVideo(reference)
      }
      reference.mediaType === MediaType.audio -> {
        audioPanel.visibility = View.VISIBLE
        audioPanel.load(reference.mediaUrl!!)
        // Kept so onPause and onDestroy can pause or release the panel's player.
        audioPlayer = audioPanel.audioPlayer
        videoView.visibility = View.GONE
      }
      else -> {
        videoView.visibility = View.GONE
        audioPanel.visibility = View.GONE
      }
    }
  }

  /**
   * doFinally runs after both success and error, so the refresh spinner always stops and the
   * progress dialog is dismissed; an error alerts and finishes the activity.
   */
  private fun loadReference() {
    val request = StudentReferenceRequest().apply {
      configureRequest()
      setToken(courseware.token)
    }
    executeRequest(request)
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally {
          swipeRefreshLayout.isRefreshing = false
          dismissCurrentDialog()
        }
        .subscribe({ renderReference(it) }, { alertErrorAndFinish(it) })
  }

  @Throws(AccountInvalidException::class)
  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)
    showProgress("正在载入内容...")
    setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
    updateBottomPadding(container)
    // courseware and account must be assigned before refreshVipWarning and the posted onRefresh
    // run, since both read these lateinit fields.
    this.courseware = bucket.get("courseware") as Courseware2
    this.schoolbook = bucket.get("schoolbook") as Schoolbook
    this.account = requireAccount()
    setToolbarTitle(courseware.name)
    // A blank or null subhead leaves the secondary title with its layout visibility.
    if (courseware.subhead.isNullOrBlank().not()) {
      partitionNameText.visibility = View.VISIBLE
      partitionNameText.text = courseware.subhead
    }
    Timber.d("Courseware: %s", courseware.id)
    headerView.reset()
    headerView.bind(courseware)
    headerView.detailTextView.setOnClickListener {
      TestableDetailDialog(this@ReferenceActivity, courseware, schoolbook).show()
    }
    refreshVipWarning()
    swipeRefreshLayout.setOnRefreshListener(this)
    // Runs after layout, so the first load goes through the same path as a pull-to-refresh.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = false
      this.onRefresh()
    }
    // Any scroll offset above zero disables pull-to-refresh and shows the divider; back at the
    // top, both are reversed.
    scrollView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
      if (scrollY > 0) {
        swipeRefreshLayout.isEnabled = false
        dividerView.visibility = View.VISIBLE
      }
      else {
        swipeRefreshLayout.isEnabled = true
        dividerView.visibility = View.GONE
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    EventBus.getDefault().register(this)
  }

  override fun onDestroy() {
    audioPlayer?.release()
    Jzvd.releaseAllVideos()
    super.onDestroy()
    // EventBus unregistering happens after super.onDestroy, while the media players are released
    // before it.
    EventBus.getDefault().unregister(this)
  }

  @Suppress("unused", "UNUSED_PARAMETER")
  @Subscribe
  public fun onEventMainThread(account: Account) {
    refreshVipWarning()
  }


  override fun onPause() {
    audioPlayer?.pause()
    Jzvd.releaseAllVideos()
    super.onPause()
  }

  override fun onRefresh() {
    loadReference()
  }

  private fun requireAccount(): Account = currentAccount()

  /**
   * The last render argument is passed as null.
   */
  fun renderContent(formattedContent: List<ContentNode2>, props: TextProps) {
    RenderListView(RenderEnv(this, this.store)).render(formattedContent, props, container, null)
  }
}

private fun StudyTestableHeader.reset() = showUnfinishedTimes()

private fun StudyTestableHeader.bind(courseware: Courseware2) = bindEstimateTime(courseware)

/*
 * Base screen for a teacher's view of a speakable courseware. It reads the courseware, schoolbook,
 * textbook and homework list it is given, renders the content through SwipeRefreshLayout-driven
 * reloads, and offers a publish button that opens the class list. Loading and refreshing share one
 * path: startRefreshing triggers onRefresh, which fetches the speakable JSON and then rebuilds the
 * header and content nodes. When the practice screen returns a SpeakableRecord through
 * onActivityResult, the footer is swapped for an audio panel that plays the recording. Selecting a
 * timed extra then jumps playback to the matching recorded entry.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.MediaTiming
import com.ll100.leaf.model.PronunciationResult
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.speakable.SpeakableActivity
import com.ll100.leaf.ui.teacher_workout.ClazzListActivity
import com.ll100.leaf.ui.testable.TestableAudioPanel
import com.ll100.leaf.ui.testable.TestableDetailDialog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor
import java.io.Serializable

@com.ll100.common.layout.ActivityLayout(R.layout.activity_teacher_study_speakable_base)
abstract class TeacherStudySpeakableBaseActivity : SpeakableActivity(), SwipeRefreshLayout.OnRefreshListener {

	override lateinit var panelViewContainer: RelativeLayout
	override lateinit var scoreType: ScoreType
	lateinit var textbook: Textbook

	val headerView: StudyTestableHeader by bindView(R.id.study_speakable_text_header)
	val coursewareTypeTitle: TextView by bindView(R.id.courseware_type_title)
	val audioPanel: TestableAudioPanel by bindView(R.id.audio_panel)
	val footerSection: TeacherTaughtFooterSection by bindView(R.id.start_layout)
	val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
	val  dividerView:View by bindView(R.id.divider_view)
	val scrollView: NestedScrollView by bindView(R.id.scroll_view)

	/**
	 * Courseware list read from the intent extras in loadData and shown by the footer; it stays
	 * empty until then.
	 */
	private var homeworks: List<Courseware> = arrayListOf()

	/**
	 * Setting isRefreshing from code does not call the listener, so onRefresh is invoked by hand.
	 * Both steps are queued on the view, so they run after the current method returns.
	 */
	private fun startRefreshing() {
		swipeRefreshLayout.post(Runnable {
			swipeRefreshLayout.isRefreshing = true
			onRefresh()
		})
	}

	/**
	 * Shows the publish footer with the homework list and hides the audio panel; setupAudioPanel
	 * does the reverse once a recording exists.
	 */
	private fun setupFooterSection() {
		footerSection.visibility = View.VISIBLE
		footerSection.bindHomeworks(homeworks)

		footerSection.startTestingTextView.visibility = View.VISIBLE
		footerSection.publishButton.setOnClickListener {
			// 发布
			openClazzList()
		}
		audioPanel.visibility = View.GONE
	}

	/**
	 * The teacher view never starts a study session from here and always emits false.
	 */
	override fun observeStudyStart(): Observable<Boolean> = Observable.just(false)

	override fun initPanelView() {
	}

	/**
	 * Maps the selected timing to the recording entry with the same position. For example,
	 * extra.position 3 finds the entry whose originPosition is 3, and playback seeks to its
	 * recordTime. Nothing happens when there is no extra, no recording or no matching entry.
	 */
	override fun onExtraSelected(extra: MediaTiming?) {
		if (extra == null) return
		val result = recording?.entries?.firstOrNull { it.originPosition == extra.position } ?: return
		audioPlayer.seekTo(result.recordTime)
		audioPanel.updateProgress(result.recordTime, audioPlayer.duration())
	}

	/**
	 * Nothing is uploaded from this screen; the submission is reported as done at once.
	 */
	override fun submitEntries(entries: List<PronunciationResult>): Observable<String> {
		return Observable.just("OK")
	}

	@Throws(AccountInvalidException::class)
	override fun loadData(savedInstanceState: Bundle?) {
		super.loadData(savedInstanceState)

		showProgress("正在载入内容...")
		courseware = bucket.get("courseware") as Courseware2
		schoolbook = bucket.get("schoolbook") as Schoolbook
		textbook = bucket.get("textbook") as Textbook
		// The homeworks extra must be present, because a null result fails the cast to the
		// non-null list type.
		homeworks = intent.extras?.getSerializable("homeworks") as List<Courseware>
		headerView.bindEstimateTime(courseware)

		updateBottomPadding(footerSection)

		headerView.detailTextView.setOnClickListener {
			TestableDetailDialog(this, courseware, schoolbook).show()
		}

		setToolbarTitle(courseware.name)
		setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
		swipeRefreshLayout.setOnRefreshListener(this)
		// The refresh is posted, so it runs only after loadData finishes, including the evaluator
		// and footer setup below.
		startRefreshing()
		initEvaluator()
		setupFooterSection()

		// Pull-to-refresh works only at the top of the content. Any vertical offset, such as
		// scrollY 1, disables it and shows the divider, and returning to 0 restores both.
		scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
			// 检查 NestedScrollView 的滚动状态
			if (scrollY > 0) {
				// 禁用 SwipeRefreshLayout 的刷新功能
				swipeRefreshLayout.isEnabled = false
				dividerView.visibility = View.VISIBLE
			} else {
				// 启用 SwipeRefreshLayout 的刷新功能
				swipeRefreshLayout.isEnabled = true
				dividerView.visibility = View.GONE
			}
		})
	}

	/**
	 * Rebuilds the header from scratch and adds the record's scores only when a recording exists.
	 * It then renders content, passing whether the account is subscribed to the courseware's
	 * ticketCode. A failure shows the error and closes the screen.
	 */
	protected fun loadSubscriptionStatus() {
		headerView.resetSpeakableHeader()
		recording?.let { headerView.bindSpeakableRecord(it, courseware.standard) }

		convertFormattedContent(account.subscribed(courseware.ticketCode)).subscribe({
			renderNodeInfo(it)
			dismissCurrentDialog()
		}, {
			alertErrorAndFinish(it)
		})
	}

	fun openClazzList() {
		// Sends a single selection built from this courseware with its schoolbook and textbook
		// ids, plus the schoolbook's subject id.
		startActivity(intentFor<ClazzListActivity>("choseCoursewares" to (listOf(CoursewareSelection(courseware, null, schoolbook.id, textbook.id)) as Serializable), "subjectId" to schoolbook.subjectId))
	}

	/**
	 * Requires recording to be set; it is called from onActivityResult right after one is stored.
	 * The panel's player replaces audioPlayer, so pausing, releasing and onExtraSelected all act
	 * on the recording playback.
	 */
	fun setupAudioPanel() {
		footerSection.visibility = View.GONE
		headerView.bindSpeakableRecord(recording!!, courseware.standard)
		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		audioPanel.load(recording!!.audioUrl()) {
			seekToTime(it)
		}
		audioPlayer = audioPanel.audioPlayer
		audioPanel.visibility = View.VISIBLE
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// 201 is the code TeacherStudySpeakableTextActivity sets when it returns with a saved
		// record, which switches this screen to playback and reloads it.
		if (resultCode == TeacherStudySpeakableTextActivity.resultCode) {
			recording = data!!.getSerializableExtra("speakableRecord") as SpeakableRecord
			setupAudioPanel()
			startRefreshing()
		}
		super.onActivityResult(requestCode, resultCode, data)
	}

	/**
	 * The history menu is added only if a recording exists at the time the menu is built.
	 */
	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		if (recording != null) {
			menuInflater.inflate(R.menu.answer_sheet_history_menu, menu)
		}
		return super.onCreateOptionsMenu(menu)
	}

	override fun onDestroy() {
		super.onDestroy()
		audioPlayer.release()
	}

	override fun onPause() {
		audioPlayer.pause()
		super.onPause()
	}

	override fun onRefresh() {
		refreshData()
	}

	/**
	 * doFinally stops the spinner and closes the progress dialog on both success and error.
	 * Subclasses may override this to load differently.
	 */
	protected open fun refreshData() {
		requestSpeakableJson().observeOn(AndroidSchedulers.mainThread()).doFinally {
			swipeRefreshLayout.isRefreshing = false
			dismissCurrentDialog()
		}.subscribe({
			loadSubscriptionStatus()

		}, {
			alertErrorAndFinish(it)
		})
	}

}

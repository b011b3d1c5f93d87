/*
 * Shows a teacher's view of one homework within a workathon: it loads each student's paper and
 * then the courseware for that homework type, and rebuilds the footer, header and tabbed pager
 * from the results. loadHomeworkPapers is the central load path. It runs on the first layout pass,
 * on pull-to-refresh, on a HomeworkChangedEvent and after the reject page returns. It fills
 * studentMapping, homeworkPapers, answerSheets, testPaperInfo, interpretation and courseware,
 * which the grading, republish, share and reject actions read afterwards. loadData must run first,
 * because it sets the lateinit homework and workathon that every later step uses.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.ClazzStudentshipsRequest
import com.ll100.leaf.client.HomeworkAnswerSheetList
import com.ll100.leaf.client.HomeworkInfoConfirm
import com.ll100.leaf.client.HomeworkPaperInfoFetch
import com.ll100.leaf.client.HomeworkPublish
import com.ll100.leaf.client.MyTeachershipInfosRequest
import com.ll100.leaf.client.ReferenceByTokenRequest
import com.ll100.leaf.client.RemindHomeworkRequest
import com.ll100.leaf.client.RepeatTextRequest
import com.ll100.leaf.client.SpeechTextRequest
import com.ll100.leaf.client.TeacherListenTextRequest
import com.ll100.leaf.client.TeacherTestPaperInfoRequest
import com.ll100.leaf.client.TeacherTestPaperInterpretationDetailRequest
import com.ll100.leaf.model.SpeechText
import com.ll100.leaf.model.ClassEnrollment
import com.ll100.leaf.model.ListenText
import com.ll100.leaf.model.RepeatText
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Reference
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.StudentHomeworkPaper
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.TeachershipInfo
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.utils.EventBusRegistrar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import com.ll100.common.layout.ActivityLayout
import kotterknife.bindView
import java.io.Serializable

@ActivityLayout(R.layout.activity_workathon_listen_text)
class HomeworkMainActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {

    companion object {
        /**
         * Used as the request code when opening the reject page; onActivityResult reloads only
         * when the returned result code equals this same value, 101.
         */
        val rejectRequestCode = 101
        /**
         * Request code for the manual grading screen opened by startGradingIfPending.
         */
        val checkPaperRequestCode = 100
    }

    /**
     * Read from the intent in loadData, defaulting to 0; it identifies the homework for the paper,
     * answer sheet and share requests.
     */
    private var homeworkId: Long = 0
    /**
     * Found in workathon.homeworks by homeworkId at startup, and replaced by the server's copy
     * after a successful publish.
     */
    lateinit var homework: Courseware
    lateinit var workathon: Workathon
    /**
     * Assigned only inside loadHomeworkPapers, so republish can read it only after a load has
     * completed.
     */
    lateinit var courseware: Courseware2
    var teachership: TeachershipInfo? = null
    var testPaperInfo: TestPaperInfo? = null
    var interpretation: Interpretation? = null
    /**
     * Keys are tab titles, and insertion order is tab order; the map is reused across rebuilds, so
     * assigning the same key replaces that tab's fragment instead of adding a second one.
     */
    private var fragments = LinkedHashMap<String, Fragment>()
    val viewPager by bindView<ViewPager>(R.id.workathon_viewpaper)
    val tabLayout by bindView<TabLayout>(R.id.workathon_tab)
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    val workathonTestPaperHeader by bindView<WorkathonTestPaperHeader>(R.id.workathon_test_paper_header)
    val partitionNameText by bindView<TextView>(R.id.secondary_title)
    val footerSection by bindView<TeacherWorkoutFooterSection>(R.id.start_layout)
    val headerView by bindView<LinearLayout>(R.id.title_layout)

    /**
     * Holds only sheets fetched with the submitted filter, and only for test-paper homework; it is
     * cleared and refilled on each load.
     */
    var answerSheets: MutableList<StudentHomework> = ArrayList()
    /**
     * Replaced in place by republish with the class's full enrolment list.
     */
    var studentships: MutableList<ClassEnrollment> = ArrayList()
    /**
     * Maps student id to student, rebuilt from the paper infos on every load; republish uses its
     * keys to choose which enrolled students to target.
     */
    var studentMapping: MutableMap<Long, Student> = HashMap()
    var homeworkPapers: List<HomeworkPaper> = ArrayList()
    var homeworkPaperInfos: List<StudentHomeworkPaper> = ArrayList()

    /**
     * Becomes true only after a load succeeds, and enables the share and reject entries in the
     * more popup.
     */
    var shareEnabled = false

    /**
     * Reloads in response to the event; the reloaded tabs keep the pager's current page.
     */
    @Subscribe
    fun onEventMainThread(evt: HomeworkChangedEvent) {
        loadHomeworkPapers(viewPager.currentItem)
    }

    /**
     * Builds tabs in a fixed order: summary, then statistics for test papers only, then detail.
     * Summary and detail are always added, so the count is at least two and the tab strip is
     * always shown. Fresh fragments and a new adapter are created on each call, and the given page
     * index is restored at the end.
     */
    private fun setupPagerTabs(currentItem: Int) {
        fragments["摘要"] = createSummaryFragment()

        if (homework.isTestPaper) {
            fragments["统计"] = createStatisticsFragment()
        }

        fragments["详情"] = createDetailFragment()

        if (fragments.size > 1) {
            tabLayout.visibility = View.VISIBLE
        }

        viewPager.adapter = HomeworkPagerAdapter(fragments, supportFragmentManager)
        viewPager.adapter!!.notifyDataSetChanged()
        tabLayout.setupWithViewPager(viewPager)
        viewPager.currentItem = currentItem
    }

    fun createDetailFragment(): HomeworkInfoFragment {
        return HomeworkInfoFragment.newInstance()
    }

    fun createSummaryFragment(): HomeworkSummaryFragment {
        return HomeworkSummaryFragment.newInstance()
    }

    fun createStatisticsFragment(): HomeworkStatisticsFragment {
        return HomeworkStatisticsFragment.newInstance()
    }

    /**
     * Hands the current homework state to the reject screen, casting the collections to
     * Serializable so they fit in the intent extras.
     */
    private fun openRejectPage() {
        val intent = Intent(this, RejectWorkathonActivity::class.java)
        intent.putExtra("homework", homework)
        intent.putExtra("workathon", workathon)
        intent.putExtra("homeworkPapers", homeworkPapers as Serializable)
        intent.putExtra("answerSheets", answerSheets as Serializable)
        intent.putExtra("studentMapping", studentMapping as Serializable)
        startActivityForResult(intent, rejectRequestCode)
    }

    /**
     * The footer appears only for class homework. The header receives publishHomework as its
     * action callback, and the tabs are rebuilt on the page that is currently selected.
     */
    private fun refreshContent() {
        if (homework.isClazzHomework) {
            footerSection.visibility = View.VISIBLE
        } else {
            footerSection.visibility = View.GONE
        }

        footerSection.bindHomeworkStatus(homeworkPapers, answerSheets)

        workathonTestPaperHeader.bindWorkathon(workathon, homework) {
            publishHomework()
        }
        setupPagerTabs(viewPager.currentItem)
    }

    /**
     * Refuses non-class homework and offline courseware with a dialog. Otherwise it fetches the
     * teacher's teacherships and the class enrolments together and opens the publish screen,
     * preselecting only the students who already have a paper in this homework.
     */
    private fun republish() {
        if (!homework.isClazzHomework) {
            alertDialog("非班级作业, 无法重新布置")
            return
        }

        if (!courseware.online()) {
            alertDialog("课件已下线, 无法重新布置")
            return
        }

        showProgress("加载中...")
        // zip waits for both requests; the combiner exists only to store the matching teachership
        // and the enrolment list, and its return value is ignored.
        Observable.zip(fetchTeachershipInfos(), fetchStudentships(), BiFunction<List<TeachershipInfo>, List<ClassEnrollment>, Any>
                { teachershipInfos, studentshipList ->

                    teachership = teachershipInfos.firstOrNull {
                        // Picks the first teachership whose class matches the workathon's class,
                        // or null when none does.
                        it.clazz.id == workathon.clazz.id
                    }

                    studentships.clear()
                    studentships.addAll(studentshipList)

                    "OK"
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    dismissCurrentDialog()

                    // For example, an enrolment list of students 1, 2 and 3 with papers for 1 and
                    // 3 gives a target list of students 1 and 3.
                    val students = studentships.filter {
                        studentMapping.keys.contains(it.student.id)
                    } as MutableList<ClassEnrollment>

                    val publishTargets = ArrayList<SelectedTeachership>()
                    // Without a matching teachership the publish screen opens with an empty target
                    // list.
                    if (teachership != null) {
                        publishTargets.add(SelectedTeachership(teachership!!, students, null))
                    }

                    startActivity<PublishMainActivity>(
                            "publishTargets" to publishTargets,
                            "choseCoursewares" to listOf(CoursewareSelection(courseware, null, homework.schoolbook.id, courseware.textbookId)) as Serializable
                    )
                }) { throwable ->
                    dismissCurrentDialog()
                    alertError(throwable)
                }
    }

    /**
     * Without a partition it returns the whole test paper's total, or "100" when test paper info
     * or its total is null. With a partition, testPaperInfo must already be loaded and contain
     * that partition; otherwise the non-null assertion or first throws. For example, a partition
     * id of 7 whose partition totals 30 gives "30".
     */
    fun computeTotalScore(): String {
        val testPaperPartitionId = homework.testPaperPartitionId
        return if (testPaperPartitionId == null) {
            testPaperInfo?.testPaper?.totalScore ?: "100"
        } else {
            val partition = testPaperInfo!!.testPaper.partitions
                    .first { it.id == testPaperPartitionId }
            partition.totalScore.toString()
        }
    }

    /**
     * On success the homework returned by the server replaces the local one, so the visibility and
     * status derived from it are recomputed by refreshContent.
     */
    fun publishHomework() {
        showProgress("发布中....")
        executeRequest(HomeworkPublish().also {
            it.submit()
            it.setHomework(homework.id)
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    dismissCurrentDialog()
                    homework = it.homework
                    refreshContent()
                }) {
                    dismissCurrentDialog()
                    alertError(it)
                }
    }

    /**
     * Dims the activity window to 0.9 alpha with FLAG_DIM_BEHIND while the popup is open, and
     * restores full alpha in the dismiss listener. The popup is anchored below the menu button and
     * shifted 150 pixels to the left.
     */
    private fun showMorePopup() {
        val popupWindow = PopupWindow(this)
        val view = LayoutInflater.from(this).inflate(R.layout.pop_teacher_homework_more, null)
        popupWindow.contentView = view
        popupWindow.width = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
        popupWindow.setBackgroundDrawable(ColorDrawable(0x00000000))
        popupWindow.isFocusable = true
        popupWindow.isTouchable = true
        popupWindow.isOutsideTouchable = true

        val lp = window.attributes
        lp.alpha = 0.9f
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.attributes = lp
        popupWindow.setOnDismissListener {
            val attributes = window.attributes
            attributes.alpha = 1.0f
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.attributes = attributes
        }
        popupWindow.showAsDropDown(menuButton, -150, 0)


        val repeatItem = popupWindow.contentView.findViewById<TextView>(R.id.popup_window_repeat)
        val strengthItem = popupWindow.contentView.findViewById<TextView>(R.id.popup_window_strength)
        val shareItem = popupWindow.contentView.findViewById<TextView>(R.id.popup_window_share)
        val rejectItem = popupWindow.contentView.findViewById<TextView>(R.id.popup_window_reject)
        val shareLayout = popupWindow.contentView.findViewById<LinearLayout>(R.id.share_section)
        val rejectLayout = popupWindow.contentView.findViewById<LinearLayout>(R.id.reject_section)
        val dividerView = popupWindow.contentView.findViewById<View>(R.id.divider_view)
        val divideRejectView = popupWindow.contentView.findViewById<View>(R.id.divider_reject_view)


        // Share and reject entries are only offered for some homework types and url schemes
        if (!homework.isReference && !homework.isListenText && getString(R.string.url_scheme_prefix) == "ll100") {
            // Repeat-text and speech-text homework keep the share entry but lose the reject entry
            // and its divider.
            if (homework.isRepeatText || homework.isSpeechText) {
                divideRejectView.visibility = View.GONE
                rejectLayout.visibility = View.GONE
            }
        } else {
            dividerView.visibility = View.GONE
            shareLayout.visibility = View.GONE
            divideRejectView.visibility = View.GONE
            rejectLayout.visibility = View.GONE
        }

        // Republishing first dismisses the popup, so its dismiss listener clears the dim before
        // any dialog appears.
        repeatItem.setOnClickListener {
            popupWindow.dismiss()
            republish()
        }

        // Sends a reminder request for this homework and reports success in a dialog.
        strengthItem.setOnClickListener {
            popupWindow.dismiss()
            showProgress("提醒中...")
            executeRequest(RemindHomeworkRequest().also {

                it.setHomework(homework.id)
            }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        dismissCurrentDialog()

                        alertDialog("提醒成功")
                    }) { alertError(it) }
        }

        // Share and reject stay disabled until a load has succeeded.
        shareItem.isEnabled = shareEnabled

        shareItem.setOnClickListener {
            popupWindow.dismiss()
            shareHomework()
        }

        rejectItem.isEnabled = shareEnabled

        rejectItem.setOnClickListener {
            popupWindow.dismiss()
            openRejectPage()
        }
    }


    /**
     * Sharing requires that the homework allows published scores for both the class and the
     * students. The total score is computed here, so for partition homework it relies on
     * testPaperInfo having been loaded.
     */
    private fun shareHomework() {
        if (!homework.isAllowClazzPublishedScore || !homework.isAllowStudentsPublishedScore) {
            alertDialog("该作业无法分享")
            return
        }

        val intent = Intent(this, ShareCoursewareActivity::class.java)
        intent.putExtra("homeworkId", homeworkId)
        intent.putExtra("workathon", workathon)
        intent.putExtra("totalScore", computeTotalScore())
        intent.putExtra("homeworkPapers", homeworkPapers as Serializable)
        intent.putExtra("studentMapping", studentMapping as Serializable)
        startActivity(intent)
    }

    /**
     * Only answer sheets under the submitted filter are requested.
     */
    fun fetchSubmittedAnswerSheets(): Observable<ArrayList<StudentHomework>> {
        return executeRequest(HomeworkAnswerSheetList().also {
            it.fetch()

            it.setHomework(homeworkId)
            it.setFilter("submitted")
        })
    }

    /**
     * Each courseware fetch below configures its request and then sets homework.coursewareToken as
     * the token.
     */
    fun fetchListenText(): Observable<ListenText> {
        return executeRequest(TeacherListenTextRequest().also {
            it.configureRequest()
            it.setToken(homework.coursewareToken)
        })
    }

    fun fetchReferenceInfo(): Observable<Reference> {
        return executeRequest(ReferenceByTokenRequest().also {
            it.initRequest()
            it.setToken(homework.coursewareToken)
        })
    }

    fun fetchRepeatText(): Observable<RepeatText> {
        return executeRequest(RepeatTextRequest().also {
            it.initRequest()
            it.setToken(homework.coursewareToken)
        })
    }

    fun fetchSpeechText(): Observable<SpeechText> {
        return executeRequest(SpeechTextRequest().also {
            it.prepare()
            it.setToken(homework.coursewareToken)
        })
    }

    /**
     * Uses the token of the loaded test paper rather than the homework's token, so it may run only
     * after testPaperInfo is set; loadHomeworkPapers chains it after the zip for that reason.
     */
    private fun fetchInterpretation(): Observable<Interpretation> {
        return executeRequest(TeacherTestPaperInterpretationDetailRequest().also {
            it.configureRequest()

            it.setToken(testPaperInfo!!.testPaper.token)
        })
    }

    /**
     * Requests enrolments for the workathon's class.
     */
    fun fetchStudentships(): Observable<ArrayList<ClassEnrollment>> {
        return executeRequest(ClazzStudentshipsRequest().also {
            it.prepare()

            it.setClazz(workathon.clazz.id)
        })
    }

    fun fetchTeachershipInfos(): Observable<ArrayList<TeachershipInfo>> {
        return executeRequest(MyTeachershipInfosRequest().also {
            it.initRequest()
        })
    }

    fun fetchTestPaperInfo(): Observable<TestPaperInfo> {
        return executeRequest(TeacherTestPaperInfoRequest().also {
            it.configureRequest()
            it.setToken(homework.coursewareToken)
        })
    }

    // Opens manual grading when some answer sheets still have questions waiting to be graded
    fun startGradingIfPending(): Boolean {
        // For example, sheets with pending counts of 0 and 2 leave one entry, so the grading
        // screen opens with all the sheets and the method returns true.
        val list = answerSheets.filter { it.pendingQuestionsCount > 0 }

        if (list.isNotEmpty()) {
            startActivityForResult<CheckTestPaperActivity>(
                    checkPaperRequestCode,
                    "homework" to homework,
                    "interpretation" to interpretation,
                    "studentMapping" to studentMapping,
                    "testPaperInfo" to testPaperInfo as Serializable,
                    "answerSheets" to answerSheets as Serializable
            )
            return true
        }


        return false
    }

    /**
     * When a sheet still has ungraded questions, manual grading opens instead and nothing is sent.
     * Otherwise it confirms grading on the server, clears the progress dialog on both success and
     * error, and rebinds the footer with the papers from the response.
     */
    private fun startGrading() {
        if (startGradingIfPending()) {
            return
        }

        showProgress("正在批阅中")
        executeRequest(HomeworkInfoConfirm().also {
            it.submit()

            it.setHomework(homework.id)
        }).doFinally {
            dismissCurrentDialog()
        }.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    footerSection.bindHomeworkStatus(it.homeworkPapers, answerSheets)
                    setupPagerTabs(viewPager.currentItem)

                    // Posted on the default bus; the handler above reloads whenever this activity
                    // is registered there.
                    EventBus.getDefault().post(HomeworkChangedEvent())
                }) { alertError(it) }
    }

    /**
     * Fetches the paper infos first, then picks one follow-up chain by homework type: test paper,
     * listen text, reference, repeat text, or speech text for any other type. Success marks
     * sharing as enabled and redraws the screen; doFinally stops the refresh spinner and the
     * progress dialog on either outcome.
     */
    fun loadHomeworkPapers(currentItem: Int = 0) {
        showProgress("加载中.....")

        executeRequest(HomeworkPaperInfoFetch().also {
            it.configureGet()
            it.setHomework(homeworkId)
        }).flatMap { homeworkPaperInfos ->
            studentMapping.clear()
            // If two paper infos carry the same student id, the later one wins the mapping entry.
            homeworkPaperInfos.forEach { studentMapping[it.student.id] = it.student }
            this@HomeworkMainActivity.homeworkPaperInfos = homeworkPaperInfos
            homeworkPapers = homeworkPaperInfos.map { it.homeworkPaper }

            when {
                // Fetches the test paper info and the submitted sheets together, then the
                // interpretation, which needs the test paper token stored by this combiner.
                homework.isTestPaper -> Observable.zip(fetchTestPaperInfo(), fetchSubmittedAnswerSheets(), BiFunction<TestPaperInfo, List<StudentHomework>, Any> { testPaperInfo, answerSheets ->
                    this@HomeworkMainActivity.testPaperInfo = testPaperInfo

                    val testPaperPartitionId = homework.testPaperPartitionId
                    // For partition homework the entry list is trimmed in place to that partition;
                    // for example, entries in partitions 1, 1 and 2 with partition 2 leave a
                    // single entry.
                    if (testPaperPartitionId != null) {
                        val list = ArrayList<TestPaperEntry>()
                        testPaperInfo.testPaperEntries.filterTo(list) {
                            it.partitionId == testPaperPartitionId
                        }
                        testPaperInfo.testPaperEntries.clear()
                        testPaperInfo.testPaperEntries.addAll(list)
                    }

                    // For test papers the courseware used by republish is the test paper itself.
                    courseware = testPaperInfo.testPaper
                    this@HomeworkMainActivity.answerSheets.clear()
                    this@HomeworkMainActivity.answerSheets.addAll(answerSheets)
                }).flatMap {
                    fetchInterpretation().map { interpretation = it }
                }
                homework.isListenText -> fetchListenText().map { courseware = it }
                homework.isReference -> fetchReferenceInfo().map { courseware = it }
                homework.isRepeatText -> fetchRepeatText().map { courseware = it }
                else -> fetchSpeechText().map { courseware = it }
            }
        }.observeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    swipeRefreshLayout.isRefreshing = false
                    dismissCurrentDialog()
                }
                .subscribe({
                    shareEnabled = true
                    refreshContent()
                }) {
                    alertError(it)
                }
    }

    override fun onRefresh() {
        loadHomeworkPapers()
    }

    /**
     * The check is made on the result code, not the request code, so only a result equal to 101
     * triggers a reload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == rejectRequestCode) {
            onRefresh()
        }
    }

    /**
     * Order matters here: the homework is resolved from the intent before the title, subtitle and
     * loading steps that read it. The non-null assertion throws when the homeworkId is not among
     * the workathon's homeworks.
     */
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        EventBusRegistrar.register(this)

        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))

        updateBottomPadding(footerSection)

        homeworkId = intent.getLongExtra("homeworkId", 0)
        workathon = intent.getSerializableExtra("workathon") as Workathon
        homework = workathon.homeworks.firstOrNull { it.id == homeworkId }!!

        setToolbarTitle(homework.coursewareName)

        if (homework.partitionName.isNullOrBlank() && homework.coursewareSubhead.isNullOrBlank()) {
            partitionNameText.visibility = View.GONE
        } else {
            partitionNameText.visibility = View.VISIBLE
            // Null parts are dropped before joining; for example, subhead "Unit 1" and partition
            // "Part A" give "Unit 1 - Part A".
            partitionNameText.text = listOfNotNull(
                    homework.coursewareSubhead,
                    homework.partitionName
            ).joinToString(" - ")
        }

        swipeRefreshLayout.setOnRefreshListener(this)
        // Deferring with post starts the first load after the layout is attached; clearing the
        // spinner first leaves the progress dialog as the only loading indicator.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = false
            onRefresh()
        }

        setMenuAction("更多", {
            showMorePopup()
        })

        // Keeps the title layout drawn above its siblings, so scrolling content does not cover it.
        headerView.bringToFront()

        // The grading button starts disabled and is relabelled for grading rather than publishing.
        footerSection.publishButton.isEnabled = false
        footerSection.publishButton.setText("批阅")
        footerSection.publishButton.setOnClickListener {
            // Exam or classroom workathons ask for confirmation, because grading here also lets
            // students see their scores; the dialog cannot be cancelled by tapping outside it.
            // Other workathons grade immediately.
            if (workathon.isExamOrClassroom()) {
                val builder = AlertDialog.Builder(this)
                builder.setCancelable(false)
                builder.setMessage("是否完成批阅并且允许学生查看成绩？")
                builder.setPositiveButton("确定", DialogInterface.OnClickListener { p0, p1 ->
                    startGrading()
                })
                builder.setNegativeButton("取消", DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                })
                showBuilderDialog(builder)
            } else {
                startGrading()
            }
        }
    }

    override fun onDestroy() {
        // Unregisters from the default bus before the activity is destroyed, so posted events no
        // longer reach it.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Snapshots the map's keys as titles when it is created; each page's fragment is found by
     * looking up its title, so the order of the titles is the page order.
     */
    inner class HomeworkPagerAdapter(map: LinkedHashMap<String, Fragment>, fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private var fragmentMap: LinkedHashMap<String, Fragment> = map
        private var titles: List<String> = map.keys.toList()

        override fun getCount(): Int {
            return fragmentMap.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles[position]
        }

        override fun getItem(position: Int): Fragment {
            val title = titles[position]
            return fragmentMap.getValue(title)
        }
    }
}

/*
 * Shows one homework test paper to a student and carries it from not started through answering,
 * submission, server grading and review. Loading runs in onRefresh, which chains homework info,
 * courseware info, the homework paper and then an answer-sheet request chosen by progress state;
 * on success setupPaperDetail draws either the completed or the unfinished layout. The request map
 * steps write shared fields (answerSheet, testPaperInfo, testPaper, interpretation, homework,
 * homeworkPaper) that the UI methods then read. Because of this, a refresh must succeed before
 * setupPaperDetail, questionCount or updateFragment run. Starting or continuing opens
 * TestPaperPageActivity for a result, and onActivityResult turns that result into a processing
 * wait or a reload.
 */
package com.ll100.leaf.ui.student_workout

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.common.layout.ActivityLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.client.AnswerSheetInterpretationRequest
import com.ll100.leaf.client.HomeworkInfoRequest
import com.ll100.leaf.client.HomeworkSubmittedSheetsRequest
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.client.RedoQuizzesRequest
import com.ll100.leaf.client.RejectedAnswerSheetRequest
import com.ll100.leaf.client.ResumeHomeworkAnswerSheetRequest
import com.ll100.leaf.client.StartAnswerSheetRequest2
import com.ll100.leaf.client.StrengthenQuizzesRequest
import com.ll100.leaf.client.SubmitHomeworkAnswerSheetRequest
import com.ll100.leaf.client.TestPaperInfoFetch
import com.ll100.leaf.client.AnswerSheetDraftRequest
import com.ll100.leaf.common.dialog.SubscribeDialog
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.IdCollector
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.SpeechTestType
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.ui.common.testable.AnswerSheetStatusView
import com.ll100.leaf.ui.common.testable.ExamMode
import com.ll100.leaf.ui.common.testable.ExamPageActivity
import com.ll100.leaf.ui.common.testable.ExamSubmitFragment
import com.ll100.leaf.ui.common.testable.HomeworkRejectedView
import com.ll100.leaf.ui.common.testable.HomeworkRevisedView
import com.ll100.leaf.ui.common.testable.TestPaperPageActivity
import com.ll100.leaf.ui.common.testable.TestablePreviewFragment
import com.ll100.leaf.ui.common.testable.addToComposite
import com.ll100.leaf.ui.testable.HomeworkStartSection
import com.ll100.leaf.utils.DateFormats
import com.ll100.leaf.utils.EventBusRegistrar
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.intentFor
import org.joda.time.DateTime
import org.joda.time.Seconds
import kotterknife.bindView
import java.io.Serializable
import java.util.concurrent.TimeUnit

/**
 * bindView resolves each view lazily on first access, so the views below are usable only after the
 * layout is set.
 */
@ActivityLayout(R.layout.activity_homework_answer_sheet)
class TestPaperActivity : BaseWorkoutActivity(), SwipeRefreshLayout.OnRefreshListener {

    // region view
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.homework_test_paper_swipe)
    /**
     * Made visible by waitAnswerSheetProcessing while the sheet is processing, and hidden again by
     * refreshCompletedStatus once it is processed.
     */
    val stateView: AnswerSheetStatusView by bindView(R.id.homework_test_paper_state)
    val revisionView: HomeworkRevisedView by bindView(R.id.homework_test_paper_revision)
    val rejectRemarkView: HomeworkRejectedView by bindView(R.id.homework_reject_remark)
    val headerView: HomeworkTestPaperHeader by bindView(R.id.homework_test_paper_header_view)
    /**
     * The id comes from cn.jzvd.R rather than the app's R, so the layout must declare it under
     * that id.
     */
    val startSection: HomeworkStartSection by bindView(cn.jzvd.R.id.start_layout)
    val partitionNameText: TextView by bindView(R.id.secondary_title)
    // endregion

    lateinit var testPaperInfo: TestPaperInfo
    /**
     * Assigned together with testPaperInfo in onRefresh and always equal to
     * testPaperInfo.testPaper.
     */
    lateinit var testPaper: TestPaper
    /**
     * Null until a request or an activity result fills it; many methods dereference it with !!, so
     * they depend on a sheet already being loaded.
     */
    var answerSheet: StudentHomework? = null
    /**
     * Fetched only when the ticket is subscribed and allowDisplayCorrect is set; otherwise it
     * keeps its previous value, which is null at first.
     */
    var interpretation: Interpretation? = null

    /**
     * Rebuilt on every tap of the detail text, so each dialog reflects the current homework and
     * paper.
     */
    var detailDialog: HomeworkPreviewState? = null

    /**
     * Empty until setupPaperDetail rebuilds it; questionCount falls back to its size when the
     * homework has no partition.
     */
    private var questionRepo: IdCollector = IdCollector()

    companion object {
        // Both codes are matched against resultCode, not requestCode, in onActivityResult.
        val restartResultCode: Int = 10
        val answerSheetResultCode: Int = 2
    }

    // region 作答

    private fun showActionPopup() {
        // Despite its name this is the popup itself; its own contentView is the inflated menu
        // layout.
        val contentView = PopupWindow(this)
        val view = LayoutInflater.from(this).inflate(R.layout.pop_add, null)
        contentView.setContentView(view)
        contentView.width = WindowManager.LayoutParams.WRAP_CONTENT
        contentView.height = WindowManager.LayoutParams.WRAP_CONTENT
        val dw = ColorDrawable(0x00) // 空白区域点击 Dismiss 功能
        contentView.setBackgroundDrawable(dw)
        // Focusable plus outside-touchable lets a tap outside close the popup, which then runs the
        // dismiss listener that removes the dimming.
        contentView.isFocusable = true
        contentView.isTouchable = true
        contentView.isOutsideTouchable = true // 设置点击弹窗外部可返回
        // Dims the activity window to 0.9 alpha while the popup is open; the dismiss listener sets
        // it back to 1.0.
        val lp = window.attributes
        lp.alpha = 0.9f
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        window.attributes = lp
        contentView.setOnDismissListener {
            // 恢复窗口透明度
            val lp1 = window.attributes
            lp1.alpha = 1.0f
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window.attributes = lp1
        }
        contentView.showAsDropDown(menuButton2, -150, 0) // 菜单的偏移（x，y）

        val repeat = contentView.contentView.findViewById(R.id.popup_window_repeat) as TextView
        val strength = contentView.contentView.findViewById(R.id.popup_window_strength) as TextView
        // Read once when the popup is built, so both menu entries check the same ticket.
        val ticketCode = ticketHolder.ticketCode
        repeat.setOnClickListener {
            // If the ticket is not subscribed, the popup stays open behind the subscribe dialog
            // and no exam is requested.
            if (!subscriptions.subscribed(ticketCode)) {
                SubscribeDialog(this, appSettings, subscriptions, ticketCode).show()
                return@setOnClickListener
            }
            contentView.dismiss()
            requestRedoExam()
        }

        strength.setOnClickListener {
            if (!subscriptions.subscribed(ticketCode)) {
                SubscribeDialog(this, appSettings, subscriptions, ticketCode).show()
                return@setOnClickListener
            }
            contentView.dismiss()
            requestNewExam()
        }
    }

    private fun startTestPaper() {
        // Disabling the button blocks a double tap while the request runs; the subscription-fail
        // path and doFinally both enable it again.
        startSection.startButton.isEnabled = false
        if (!subscriptions.subscribed(homework.ticketCode)) {
            SubscribeDialog(this, appSettings, subscriptions, homework.ticketCode, true).show()
            startSection.startButton.isEnabled = true
            return
        }

        showProgress("加载中，请稍后....")
        // The new sheet goes to showExamInfo on the main thread, which may show an exam summary
        // before opening the page.
        fetchAnswerSheetOnly()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { startSection.startButton.isEnabled = true }
                .subscribe( { answerSheet ->
                    dismissCurrentDialog()
                    showExamInfo(answerSheet)
                }, {
                    dismissCurrentDialog()
                    alertError(it)
                })
    }

    /**
     * Needs a loaded answerSheet. It reports homework.examTime as the spent time and replaces
     * answerSheet with the server's response.
     */
    private fun submitAction(): Observable<Unit> {
        val request = SubmitHomeworkAnswerSheetRequest()
        request.initRequest()
        request.setHomeworkId(homework.id)
        request.setAnswerSheetId(answerSheet!!.id)
        request.setToken(answerSheet!!.token)
        request.setSpentTime(homework.examTime.toLong())
        val subject = invokeRequestBackground(request)
        return subject.map { answerSheet = it }
    }

    private fun showContinueDialog() {
        // The button is disabled only during the subscription check and is enabled again before
        // the dialog appears.
        startSection.startButton.isEnabled = false
        if (!subscriptions.subscribed(homework.ticketCode)) {
            SubscribeDialog(this, appSettings, subscriptions, homework.ticketCode, true).show()
            startSection.startButton.isEnabled = true
            return
        }
        startSection.startButton.isEnabled = true

        // Groups inputs by question and counts the questions whose inputs are all non-unfilled.
        // For example, question 1 with [filled, unfilled] and question 2 with [filled] gives 1;
        // questions with no inputs are not counted.
        val doneCount = answerSheet!!.answerInputs.groupBy { it.questionId }
                .filter { it.value.all { answer -> answer.state != AnswerState.unfilled  }}.size
        // Uses the partition's question count when the homework targets a partition, so the ratio
        // matches what the student sees.
        val totalCount = questionCount

        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle("是否继续答题")
        builder.setMessage("您已完成 $doneCount / $totalCount 答题")
        builder.setNegativeButton("取消") { _, _ -> }
        builder.setPositiveButton("继续答题") { _, _ -> fetchAnswerSheetForTest() }
        // Restarting is offered only outside exam or classroom assignments.
        if (!assignment.isExamOrClassroom()) {
            builder.setNeutralButton("重新开始") { _, _ -> showRestartDialog() }
        }
        showBuilderDialog(builder)
    }

    /**
     * Needs a loaded answerSheet; revisionItems is cast to Serializable so it can travel as an
     * intent extra.
     */
    private fun startRevisingActivity() {
        startActivity(intentFor<TestPaperRevisingActivity>(
                "mode" to ExamMode.testing,
                "homework" to homework,
                "testPaperInfo" to testPaperInfo,
                "homeworkPaper" to homeworkPaper,
                "answerSheet" to answerSheet,
                "ticketCode" to ticketHolder.ticketCode,
                "schoolbook" to homework.schoolbook,
                "revisionItems" to answerSheet!!.revisionItems as Serializable
        ))
    }

    /**
     * Started for a result with request code 0; onActivityResult tells outcomes apart only by
     * resultCode.
     */
    private fun startPageActivity(answerSheet: StudentHomework) {
        mixpanel.trackEventWithProps("学生开始作业练习", testPaper)
        this.startActivityForResult(intentFor<TestPaperPageActivity>(
                "homework" to homework,
                "homeworkId" to homework.id,
                "schoolbook" to homework.schoolbook,
                "answerSheet" to answerSheet,
                "workathonHead" to assignment,
                "mode" to ExamMode.testing,
                "ticketCode" to ticketHolder.ticketCode,
                "testPaperPartitionId" to homework.testPaperPartitionId,
                "testPaperInfo" to testPaperInfo,
                "testableType" to SpeechTestType.swt.toString(),
                "previewFragmentClass" to TestablePreviewFragment::class.java
        ), 0)
    }

    // endregion

    private fun setupPaperDetail() {
        headerView.bindAssignment(assignment)

        // Rebuilt on each refresh so questionCount and the continue dialog follow the current
        // paper.
        questionRepo = testPaperInfo.buildQuestionRepo()

        headerView.detailShowTextView.setOnClickListener {
            detailDialog = HomeworkPreviewState(this, assignment, homework, homeworkPaper, testPaper, testPaper.code)
            detailDialog!!.show()
        }

        // Reset first; refreshUnfinishedStatus shows it again only for a rejected paper with a
        // non-empty remark.
        rejectRemarkView.visibility = View.GONE

        // The progress state picks the layout: completed shows results, anything else shows the
        // start section.
        if (progress.isCompleted()) {
            headerView.statusTextView.visibility = View.GONE
            refreshCompletedStatus()

        } else {
            headerView.statusTextView.text = "未完成"
            headerView.statusTextView.visibility = View.VISIBLE
            refreshUnfinishedStatus()
        }
    }

    /**
     * Needs answerSheet, which is filled by requestProcessedAnswerSheet, by onActivityResult or by
     * a posted event.
     */
    private fun refreshCompletedStatus() {
        startSection.visibility = View.GONE

        // 不公开成绩时只显示完成状态
        if (!homework.isAllowStudentsPublishedScore) {
            headerView.statusTextView.visibility = View.VISIBLE
            headerView.resultLinearLayout.visibility = View.GONE
            headerView.statusTextView.text = "完成"
            headerView.statusTextView.setTextColor(ContextCompat.getColor(this, R.color.color_warning))
            revisionView.visibility = View.GONE
        } else {
            headerView.bindResult(answerSheet!!, testPaper)
            // The banner appears only when unrevised items exist, yet it lists every revision
            // item, and tapping it opens the revising screen.
            if (answerSheet!!.findUnrevisedItems().isNotEmpty()) {
                revisionView.visibility = View.VISIBLE
                revisionView.showItems(answerSheet!!.revisionItems)
                revisionView.setOnClickListener { startRevisingActivity() }
            } else {
                revisionView.visibility = View.GONE
            }
        }

        headerView.bindPaper(homeworkPaper)
        updateFragment()

        // The state view is hidden only once the sheet is processed; while it is still processing
        // it keeps whatever visibility it had.
        if (answerSheet!!.isProcessed) {
            stateView.visibility = View.GONE
        }

        startSection.startButton.visibility = View.GONE

        val answeredQuestions = answerSheet?.answerInputs?.filter { it.collected }
        // The "强化" menu is added only when some input is marked collected and scores are published
        // to students.
        if (answeredQuestions.isNullOrEmpty()) return
        if (!homework.isAllowStudentsPublishedScore) return

        setMenuAction("强化") {
            showActionPopup()
        }
    }

    /**
     * Three cases: a rejected paper is redone, an unsubmitted draft is continued, and otherwise a
     * fresh sheet is started.
     */
    private fun refreshUnfinishedStatus() {
        headerView.bindPaper(null)
        startSection.visibility = View.VISIBLE
        startSection.startButton.isEnabled = true

        startSection.bindHomework(testPaper, homework)

        // Needs homeworkPaper, which requestHomeworkPaper sets during onRefresh.
        if (homeworkPaper!!.isRejected) {
            showMessage(answerSheet?.remark ?: "znmsb")
            // The remark banner appears only for a non-empty remark.
            if (!answerSheet?.remark.isNullOrEmpty()) {
                rejectRemarkView.visibility = View.VISIBLE
                rejectRemarkView.showRemark(answerSheet!!.remark!!)
            }
            startSection.remindInfoTextView.text = "请重做该作业"
            startSection.startButton.text = "重新答题"
            startSection.startButton.setOnClickListener { confirmBeforeStart { startTestPaper() } }
        } else if (answerSheet != null && answerSheet!!.submittedAt == null) {
            startSection.remindInfoTextView.text = "请点击继续作业"
            startSection.startButton.text = "继续答题"
            startSection.startButton.setOnClickListener { confirmBeforeStart { showContinueDialog() } }
            updateFragment()
            // This branch returns early after its own updateFragment; the other two reach the
            // shared call at the end.
            return
        } else {
            startSection.remindInfoTextView.text = "请点击开始作业"
            startSection.startButton.text = "开始答题"
            startSection.startButton.setOnClickListener { confirmBeforeStart { startTestPaper() } }
        }
        updateFragment()
    }

    /**
     * A response without a sheet fails the stream at the !!, and startTestPaper's error handler
     * then shows the error.
     */
    private fun fetchAnswerSheetOnly(): Observable<StudentHomework> {
        val request = StartAnswerSheetRequest2()
        request.initRequest()
        request.setHomeworkId(homework.id)
        return executeRequest(request).map { it.answerSheet!! }
    }

    /**
     * Builds a new fragment on each call and replaces the container's content. The setupAttrs map
     * becomes intent extras when an entry is tapped.
     */
    private fun updateFragment() {
        val testableFragment = PaperPageFragment.factory.create(
                answerSheet, homework, assignment, homeworkPaper, testPaperInfo)
        val setupAttrs = hashMapOf<String, Any?>()

        // A submitted sheet opens entries in view mode with results; the interpretation is added
        // only when scores are published.
        if (answerSheet?.submittedAt != null) {
            setupAttrs["answerSheet"] = answerSheet
            setupAttrs["isAllowStudentsPublishedScore"] = homework.isAllowStudentsPublishedScore
            if (homework.isAllowStudentsPublishedScore) {
                setupAttrs["interpretation"] = interpretation
            }
            setupAttrs["homeworkPaper"] = homeworkPaper
            setupAttrs["homeworkId"] = homework.id
            setupAttrs["mode"] = ExamMode.view

            // The lambda captures the map itself, so the workathon and homework keys added below
            // are present when an entry is tapped later.
            testableFragment.setOnEntrySelected { entryId ->
                startTestPaperPage(setupAttrs, entryId)
            }

        } else {
            // Unsubmitted sheets open entries in preview mode, which exam and classroom
            // assignments refuse.
            setupAttrs["mode"] = ExamMode.preview

            testableFragment.setOnEntrySelected { entryId ->
                if (assignment.isExamOrClassroom()) {
                    showMessage("当前为考试模式, 无法预览.")
                } else {
                    startTestPaperPage(setupAttrs, entryId)
                }
            }
        }

        // Added after the branch so both view and preview launches carry them.
        setupAttrs["workathon"] = assignment
        setupAttrs["homework"] = homework

        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container_layout, testableFragment)
        transaction.commit()
    }

    /**
     * Fetches the paper contents by the homework's courseware token.
     */
    private fun requestCoursewareInfo(): Observable<TestPaperInfo> {
        val request = TestPaperInfoFetch()
        request.configureGet()
        request.setToken(homework.coursewareToken)
        return invokeRequestBackground(request)
    }

    /**
     * For exam or classroom assignments, the callback runs only after the student accepts the exam
     * rules; cancelling does nothing. Other assignments run it at once.
     */
    fun confirmBeforeStart(callback: () -> Unit) {
        if (assignment.isExamOrClassroom()) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
            builder.setTitle("考试提醒")
            builder.setMessage("""
            1. 当前模式为考试模式
            2. 请保持程序前台运行
            3. 请勿中途退出或者切换至别的程序
            4. 考试截止时间后将强制收卷
            """.trimIndent())
            builder.setNegativeButton("取消") { _, _ -> }
            builder.setPositiveButton("开始考试") { _, _ -> callback() }
            showBuilderDialog(builder)
        } else {
            callback()
        }
    }

    /**
     * For exam or classroom assignments, shows start time, end time and duration before opening
     * the page; other assignments open it directly.
     */
    fun showExamInfo(answerSheet: StudentHomework) {
        if (assignment.isExamOrClassroom()) {
            val builder = AlertDialog.Builder(this)
            builder.setCancelable(false)
            builder.setTitle("考试信息")

            val endTime = DateTime(assignment.deadlineAt)
            val timeUpTime = DateTime(answerSheet.startAt).plusSeconds(homework.examTime)
            // The shown end is the earlier of deadline and start plus examTime. For example, a
            // 10:00 start with examTime 3600 gives 11:00, so a 10:30 deadline shows 10:30 and a
            // 12:00 deadline shows 11:00.
            val displayEndTime = if (endTime.isAfter(timeUpTime)) timeUpTime else endTime
            val dateFormats = DateFormats

            builder.setMessage("""
                |开始时间: ${dateFormats.formatChineseDate(answerSheet.startAt!!, dateFormats.minutePattern)}
                |结束时间: ${dateFormats.formatChineseDate(displayEndTime.toDate(), dateFormats.minutePattern)}
                |考试时长: ${dateFormats.formatChineseDuration(homework.examTime.toLong())}
                """.trimMargin())
            builder.setPositiveButton("确定") { _, _ -> startPageActivity(answerSheet) }
            showBuilderDialog(builder)
        } else {
            startPageActivity(answerSheet)
        }
    }

    /**
     * With a partition id, first() throws NoSuchElementException if the paper has no partition
     * with that id.
     */
    val questionCount: Int
        get() {
            val partitionId: Long? = homework.testPaperPartitionId
            return if (partitionId != null) {
                testPaperInfo.testPaper.partitions.first { it.id == partitionId }.questionsCount
            } else {
                questionRepo.source().size
            }
        }

    /**
     * Emits true only after an exam or classroom sheet has run over time and has been submitted
     * and processed; otherwise it emits false at once.
     */
    fun checkExamTimeUp(): Observable<Boolean> {
        if (!assignment.isExamOrClassroom()) return Observable.just(false)
        if (answerSheet == null) return Observable.just(false)

        val responseDate = DateTime(answerSheet!!.responseDate)
        val startAt = DateTime(answerSheet!!.startAt)

        // Elapsed time is measured from startAt to the server's responseDate. For example, a 10:00
        // start, an 11:05 response and examTime 3600 give 3900 > 3600, which triggers submission;
        // an elapsed time exactly equal to examTime does not.
        val spentTime = Seconds.secondsBetween(startAt, responseDate).seconds
        if (homework.examTime < spentTime) {
            showProgress("考试已结束，试卷提交中....")
            return submitAction().flatMap { waitAnswerSheetProcessing() }.map { true }
        } else {
            return Observable.just(false)
        }
    }

    /**
     * The entries of the map are spread as extras first, then the fixed extras are added; the
     * parameter called redo holds updateFragment's setupAttrs.
     */
    fun startTestPaperPage(redo: HashMap<String, Any?>, entryId: Long) {
        startActivity(intentFor<TestPaperPageActivity>(
                *redo.toList().toTypedArray(),
                "ticketCode" to ticketHolder.ticketCode,
                "testPaperInfo" to testPaperInfo,
                "testPaperPartitionId" to homework.testPaperPartitionId,
                "entryId" to entryId
        ))
    }

    // region requestXxx 网络方法

    fun waitAnswerSheetProcessing(): Observable<Unit> {
        // If the current sheet is processing, this waits 5 seconds and refetches once. A sheet
        // still processing leads to an alert asking for a manual pull-to-refresh; otherwise
        // refreshPaper reloads everything. Both paths then fetch the paper and interpretation.
        return Observable.just(this.answerSheet)
                .flatMap { answerSheet ->
                    if (answerSheet!!.isProcessing) {
                        stateView.visibility = View.VISIBLE
                        showProgress("处理中，请稍后....")
                        Observable.just(1)
                                .delay(5, TimeUnit.SECONDS)
                                .subscribeOn(Schedulers.io())
                                .flatMap { requestProcessedAnswerSheet() }
                                .map {
                                    // 检查重新获取的答卷
                                    if (this.answerSheet?.isProcessing == true) {
                                        alertError(LeafException("尚未批改试卷, 请稍后手动下拉刷新"))
                                    } else {
                                        refreshPaper()
                                    }
                                }
                    } else {
                        Observable.just("OK").map { }
                    }
                }
                .flatMap {
                    // zip waits for both requests and emits a single Unit; an error in either
                    // fails the whole chain.
                    Observable.zip(requestHomeworkPaper(), requestInterpretation(), BiFunction<Unit, Unit, Unit> { _, _ -> }).map { }
                }
    }

    fun requestAnswerSheet(): Observable<Unit> {
        val request = AnswerSheetDraftRequest()
        request.prepare()
        request.setHomework(homework.id)
        // Stores the draft response's sheet, replacing whatever answerSheet held.
        return invokeRequestBackground(request).map { answerSheet = it.answerSheet }
    }

    fun requestHomework(): Observable<Unit> {
        // Refetches the homework only when scores are not published; otherwise it emits Unit and
        // keeps the current homework.
        if (!homework.isAllowStudentsPublishedScore) {
            val request = HomeworkInfoRequest()
            request.prepare()
            request.setHomework(homework.id)

            return invokeRequestBackground(request).map { homework = it.homework }
        }
        // just("OK").map {} is the pass-through idiom that emits one Unit so flatMap chains
        // continue.
        return Observable.just("OK").map { }
    }

    fun requestHomeworkPaper(): Observable<Unit> {
        return requestHomeworkPaperBox().map { homeworkPaper = it.homeworkPaper }
    }

    fun requestInterpretation(): Observable<Unit> {
        // Either gate skips the request and leaves interpretation untouched; past both gates
        // answerSheet must be loaded.
        if (!subscriptions.subscribed(ticketHolder.ticketCode)) return Observable.just("OK").map { }
        if (!homework.allowDisplayCorrect) return Observable.just("OK").map { }

        val request = AnswerSheetInterpretationRequest()
        request.prepare()
        request.setHomework(homework.id)
        request.setAnswerSheet(answerSheet!!.id)

        return invokeRequestBackground(request).map { interpretation = it }
    }

    fun refreshAnswerSheet(): Observable<Unit> {
        val request = RejectedAnswerSheetRequest()
        request.prepare()
        request.setHomework(homework.id)
        // Used for rejected papers; replaces answerSheet with the response.
        return invokeRequestBackground(request).map { answerSheet = it }
    }

    fun requestProcessedAnswerSheet(): Observable<Unit> {
        val request = HomeworkSubmittedSheetsRequest()
        request.loadSubmitted()
        request.setHomework(homework.id)
        // Used for completed papers and after processing waits; replaces answerSheet with the
        // submitted sheet.
        return invokeRequestBackground(request).map { answerSheet = it }
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)

        setToolbarTitle(homework.coursewareName)

        val subhead = homework.coursewareSubhead
        val partitionName = homework.partitionName
        if (partitionName.isNullOrBlank() && subhead.isNullOrBlank()) {
            partitionNameText.visibility = View.GONE
        } else {
            // Joins the non-null parts with " - ": a subhead "Unit 1" with no partition gives
            // "Unit 1", and both give "Unit 1 - Part A".
            partitionNameText.text = listOfNotNull(subhead, partitionName).joinToString (" - ")
            partitionNameText.visibility = View.VISIBLE
        }
        headerView.bindAssignment(assignment)

        // Paired with the unregister in onDestroy; registration lets onEventMainThread receive
        // posted sheets.
        EventBusRegistrar.register(this)

        intent.getLongExtra("workathonerId", 0)

        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))

        // Starts the first load; swipe refresh is hooked up afterwards for later reloads.
        refreshPaper()

        swipeRefreshLayout.setOnRefreshListener(this)

        updateBottomPadding(startSection)
    }

    // endregion

    // region 答题
    fun requestRedoExam() {
        // Redo needs the teacher's marking, so it stops with a message when allowDisplayCorrect is
        // off.
        if (!homework.allowDisplayCorrect) {
            showMessage("老师尚未批改作业, 无法重做错题")
            return
        }
        showProgress("正在创建新试卷...")
        val request = RedoQuizzesRequest()
        request.setAnswerSheetId(answerSheet!!.id)
        executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe({
            val pairs = arrayOf<Pair<String, Any?>>(
                    "exam" to it,
                    "mode" to ExamMode.testing,
                    "subjectCode" to this.homework.schoolbook.subjectCode,
                    "previewFragmentClass" to ExamSubmitFragment::class.java)
            // 只放入非空参数
            val bundle = Bundle()
            for (pair in pairs) {
                if (pair.second != null) {
                    bundle.putAll(bundleOf(pair.first to pair.second!!))
                }
            }
            // Flags the bottom slide animation, matched by the overridePendingTransition call just
            // after the launch.
            bundle.putBoolean("intentInBottomOutBottom", true)
            startActivity(intentFor<ExamPageActivity>().putExtras(bundle))
            overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
            // The progress dialog is dismissed only after the exam page has been launched.
            dismissCurrentDialog()
        }, { e ->
            alertError(e)
        })
    }

    /**
     * Same launch flow as requestRedoExam but builds a strengthening exam, with no
     * allowDisplayCorrect check.
     */
    fun requestNewExam() {
        showProgress("正在创建新试卷...")
        val request = StrengthenQuizzesRequest()
        request.setAnswerSheetId(answerSheet!!.id)
        executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe({
            val pairs = arrayOf<Pair<String, Any?>>(
                    "exam" to it,
                    "mode" to ExamMode.testing,
                    "subjectCode" to this.homework.schoolbook.subjectCode,
                    "previewFragmentClass" to ExamSubmitFragment::class.java)
            // 只放入非空参数
            val bundle = Bundle()
            for (pair in pairs) {
                if (pair.second != null) {
                    bundle.putAll(bundleOf(pair.first to pair.second!!))
                }
            }
            bundle.putBoolean("intentInBottomOutBottom", true)
            startActivity(intentFor<ExamPageActivity>().putExtras(bundle))
            overridePendingTransition(R.anim.activity_slide_in_from_bottom, 0)
            dismissCurrentDialog()
        }, { e ->
            alertError(e)
        })
    }


    // endregion

    fun waitAndRefreshAnswerSheet() {
        // Runs after the page activity returns a submitted sheet. doFinally stops the spinner and
        // dismisses progress whether the chain succeeds or fails.
        waitAnswerSheetProcessing().doFinally {
            swipeRefreshLayout.isRefreshing = false
            dismissCurrentDialog()
        }.observeOn(AndroidSchedulers.mainThread()).subscribe( {
            // Marking progress completed makes later refreshes take the completed branch in
            // onRefresh.
            progress.markCompleted()

            if (homework.isAllowStudentsPublishedScore) {
                // Shown only when scores are published; finishing it closes this screen and posts
                // RefreshEvent to the default bus for other subscribers.
                ScoreReportDialog(this).show(
                        homework, testPaperInfo.testPaper, answerSheet!!, subscriptions, onFinish = {
                    finish()
                    EventBus.getDefault().post(RefreshEvent())
                })
            }

            refreshCompletedStatus()
        }, {
            alertError(it)
        }).addToComposite(disposables)
    }

    /**
     * answerSheetResultCode expects data with an "answerSheet" extra holding a StudentHomework;
     * restartResultCode simply reloads.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == answerSheetResultCode) {
            val bundle = data!!.extras!!
            // Hides the "未完成" label while processing is awaited.
            headerView.statusTextView.visibility = View.GONE
            answerSheet = bundle.getSerializable("answerSheet") as StudentHomework
            waitAndRefreshAnswerSheet()
        }
        if (resultCode == restartResultCode) {
            refreshPaper()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Any StudentHomework posted on the default bus replaces the current sheet and redraws the
     * completed layout.
     */
    @Subscribe
    fun onEventMainThread(answerSheet: StudentHomework) {
        this.answerSheet = answerSheet
        refreshCompletedStatus()
    }

    /**
     * The steps run in order because each one reads fields the previous one set: homework, then
     * testPaperInfo and testPaper, then homeworkPaper, then the sheet. Any failure skips
     * setupPaperDetail and shows an error.
     */
    override fun onRefresh() {

        requestHomework().flatMap { requestCoursewareInfo() }.map { testPaperInfo ->
            this.testPaperInfo = testPaperInfo
            testPaper = testPaperInfo.testPaper
        }.flatMap {
            requestHomeworkPaper()
        }.flatMap {
            when {
                // Completed loads the submitted sheet and its interpretation, rejected loads the
                // rejected sheet, and anything else loads the draft and checks whether an exam ran
                // out of time.
                progress.isCompleted() -> {
                    requestProcessedAnswerSheet().flatMap { requestInterpretation() }
                }
                progress.isRejected() -> {
                    refreshAnswerSheet()
                }
                else -> {
                    requestAnswerSheet().flatMap { checkExamTimeUp() }
                }
            }
        }.observeOn(AndroidSchedulers.mainThread()).doFinally {
            // Runs after observeOn, so the spinner and dialog are reset on the main thread on both
            // success and error.
            swipeRefreshLayout.isRefreshing = false
            dismissCurrentDialog()
        }.subscribe( {
            setupPaperDetail()
        }, {
            alertError(it)
        })

    }

    /**
     * Confirming discards the draft by starting a new sheet through startTestPaper, which checks
     * the subscription again.
     */
    fun showRestartDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setTitle("是否重新答题")
        builder.setMessage("您将失去当前草稿")
        builder.setNegativeButton("取消") { _, _ -> }
        builder.setPositiveButton("确定") { _, _ -> startTestPaper() }
        showBuilderDialog(builder)
    }

    fun refreshPaper() {
        // Posting to the layout lets the spinner appear, because calling onRefresh from code does
        // not show it.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    /**
     * Resumes the existing draft by sheet id and then goes through showExamInfo like a fresh
     * start.
     */
    fun fetchAnswerSheetForTest() {
        showProgress("正在获取试卷...")
        val request = ResumeHomeworkAnswerSheetRequest()
        request.prepare()
        request.setHomework(homework.id)
        request.setAnswerSheet(answerSheet!!.id)
        executeRequest(request).observeOn(AndroidSchedulers.mainThread()).subscribe({
            dismissCurrentDialog()
            showExamInfo(it.answerSheet!!)
        }, {
            dismissCurrentDialog()
            alertError(it)
        })
    }
}

/*
 * Runs a paged homework or test paper: loadData reads the intent extras, builds the shared
 * PaperContext, InputAnswerStore and QuizPageLoader, and wires an UploadManager whose upload step
 * sends the stored user inputs through the tape action chosen by testPaperMode. processPaper
 * prepares formulas off the main thread, then hands the context to the loader, installs the pager
 * adapter and a page listener, and jumps to the requested entry. Each page change saves the page
 * being left, splits its elapsed time over that page's inputs and re-attaches the upload manager.
 * The menu button saves the current page, asks it whether it may be left, then moves on. In
 * testing mode with no question attempts recorded, one extra preview page follows the question
 * pages.
 */
package com.ll100.leaf.ui.common.testable

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.ViewPager
import com.ll100.common.layout.ActivityLayout
import cn.jzvd.Jzvd
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.AnswerSheetTape
import com.ll100.leaf.client.AnswerSheetTapeRequest
import com.ll100.leaf.client.TeacherTapeAnswerSheetRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionAttempt
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.SpeechTestType
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model.UserInput
import com.ll100.leaf.ui.common.widget.FloatingDraggableActionButton
import com.ll100.leaf.ui.common.widget.ScrollControlViewPager
import com.ll100.leaf.ui.student_workout.TestPaperActivity
import com.ll100.leaf.utils.DateFormats
import com.ll100.leaf.utils.ScoreCalculator
import com.ll100.leaf.utils.SpentTimeListener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.bundleOf
import org.jetbrains.anko.startActivityForResult
import org.joda.time.DateTime
import org.joda.time.Seconds
import java.io.Serializable
import java.util.concurrent.TimeUnit

@ActivityLayout(R.layout.activity_homework_answer)
open class HomeworkAnswerActivity : BaseActivity3(), SpentTimeListener, TestablePageHost {

    /**
     * Kept for SpentTimeListener; updateSpentTimeText does nothing while spentTime is null.
     */
    override var spentTimeInterval: Disposable? = null
    override var spentTime: Long? = null

    internal var schoolbook: Schoolbook? = null
    internal lateinit var presenter: QuizPageLoader
    internal lateinit var paperContext: PaperContext
    internal lateinit var paperPageData: InputAnswerStore

    internal var interpretation: Interpretation? = null
    internal var answerSheet: StudentHomework? = null
    /**
     * Set by submitCurrentPage while it saves; the scroll listener skips its own save while this
     * is true so the page is not saved twice at once.
     */
    private var submitting: Boolean = false
    private var previewFragmentClass: Class<out TestPaperFragmentBase>? = null
    internal var ticketCode: String? = null
    internal lateinit var uploadManager: UploadManager
    /**
     * Chosen by bindTapeAction from testPaperMode; when it is null, onPageChangedLoad neither
     * records time nor attaches the upload manager.
     */
    private var tapeAction: ((List<UserInput>, StudentHomework) -> Observable<StudentHomework>)? = null
    internal var suiteEntryId: Long? = null
    private var entryId: Long? = 0L
    internal var testPaperMode: SpeechTestType? = null
    private var finished: Boolean = false
    private var isTeacher: Boolean = false
    private lateinit var account: Account
    /**
     * While this stays empty during an unfinished test, getPageCount adds the trailing preview
     * page.
     */
    private var questionPages: List<QuestionAttempt> = ArrayList()
    /**
     * Start of the timing for the page currently shown; recordSpentTime measures from here and
     * then resets it.
     */
    private var timer: DateTime = DateTime.now()
    internal var presenterMode: ExamMode = ExamMode.testing

    val viewPager: ScrollControlViewPager by bindView(R.id.homework_answer_viewpager)
    val statusTextView: TextView by bindView(R.id.status_text)
    val finishedTextView: TextView by bindView(R.id.homework_answer_finished)
    val pageCountTextView: TextView by bindView(R.id.homework_answer_sum)
    val previewButton: FloatingDraggableActionButton by bindView(R.id.homework_test_paper_preview_suite)
    val suiteButton: FloatingDraggableActionButton by bindView(R.id.homework_test_paper_show_suite)
    val reminderSection: RelativeLayout by bindView(R.id.reminder_section)
    val rootView: RelativeLayout by bindView(R.id.root_view)
    val spentTimeTextView: TextView by bindView(R.id.homework_answer_spent_time)
    val statusDetailTextView: TextView by bindView(R.id.status_detail)
    val currentQuestionCountTextView: TextView by bindView(R.id.homework_answer_currentCount)

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)

        // The order below matters: the context, store and loader must exist before
        // loadIntentExtras fills them and sets the loader's mode, which the screen-on check then
        // reads.
        setStatusBarColor(ContextCompat.getColor(this, R.color.section_bg_color))
        paperContext = PaperContext(this)
        paperPageData = InputAnswerStore()
        presenter = QuizPageLoader()
        loadIntentExtras()

        updateBottomPadding(rootView)
        if (presenter.getMode() == ExamMode.testing) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // testPaperMode has to be set before this call, for example from an override of
        // loadIntentExtras or onPaperReady; otherwise no tape action is bound.
        bindTapeAction()

        uploadManager = UploadManager(
                paperPageData,
                { userInputs ->
                    val action = getTapeAction()!!
                    val currentAnswerSheet = getAnswerSheet()!!
                    action(userInputs, currentAnswerSheet)
                            .flatMap(Function { it ->
                                setAnswerSheet(it)
                                getPaperPageData().indexAnswers(getAnswerSheet()!!.answerInputs)
                                Observable.just("OK")
                            })
                }
        )
        observeUploadState()

        previewButton.setOnClickListener {
            // onPageSelectedUi hides this button on the trailing preview page, the one position
            // that has no entry in the loader's question list.
            val questions = presenter.getQuestions()[viewPager.currentItem]
            if (questions is SuitePage) {
                val questionSuiteId = questions.suite().id

                val repo = presenter.getQuestionPageRepo().repo()
                val loadedQuestionPages = repo.findEntriesFor(questionSuiteId)
                val entries: MutableList<TestPaperEntry> = ArrayList()
                val questions: MutableList<Question> = ArrayList()
                // distinct drops repeated pages, so their questions and entries are not added
                // twice.
                for (page in loadedQuestionPages.distinct()) {
                    questions.addAll(page.questions())

                    entries.addAll(page.entries())
                }

                val currentAccount = loadAccount()

                // Request code 0 is not checked later; onActivityResult reacts only to the result
                // code the dialog returns.
                startActivityForResult<QuestionSuiteDialog>(
                        0,
                        "suiteId" to questionSuiteId,
                        "entries" to entries,
                        "questions" to questions,
                        "showExtra" to currentAccount.isTeacher,
                        "showAdvanced" to (currentAccount.isTeacher || currentAccount.subscribed(getTicketCode()))
                )
                // Hidden while the dialog is open; onActivityResult shows it again when the result
                // code is PREVIEW_RESULT_CODE.
                previewButton.visibility = View.GONE
            }
        }
        suiteButton.setOnClickListener {
            val questions = presenter.getQuestions()[viewPager.currentItem]
            if (questions is QuestionsPage) {
                // Takes the suite from the first question, so a finished page with no questions
                // throws here. The repo entry for that suite must be a SuitePage, or the cast and
                // assertion fail.
                val questionSuiteId = questions.questions().first().suiteId
                if (questionSuiteId != null) {
                    val paperPage = (presenter.getSuitePageRepo().repo().findBySuiteId(questionSuiteId) as SuitePage?)!!

                    startActivityForResult<QuestionSuitePreviewDialog>(
                            0,
                            "suiteId" to questionSuiteId,
                            "suite" to (paperPage.suite() as Serializable),
                            "entries" to (paperPage.entries() as Serializable)
                    )
                    // Shown again by onActivityResult when the result code is SUITE_RESULT_CODE.
                    suiteButton.visibility = View.GONE
                }
            }
        }
        statusDetailTextView.setOnClickListener {
            val uploadDialog = TestableUploadDialogFragment()
            // Added over the content view and put on the back stack, so Back removes the upload
            // dialog rather than leaving the activity.
            supportFragmentManager.beginTransaction().apply {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                add(android.R.id.content, uploadDialog)
                addToBackStack(null)
                commit()
            }
        }
    }

    /**
     * The "mode" extra is required: a missing value makes the non-null cast to ExamMode throw.
     */
    protected open fun loadIntentExtras() {
        schoolbook = getIntentSerializable("schoolbook")
        intent.getStringExtra("remindString")
        interpretation = getIntentSerializable("interpretation")
        previewFragmentClass = getIntentSerializable("previewFragmentClass")
        answerSheet = getIntentSerializable("answerSheet")
        ticketCode = intent.getStringExtra("ticketCode")
        intent.getLongExtra("testPaperPartitionId", -1L)
        presenterMode = intent.getSerializableExtra("mode") as ExamMode
        // The subject code reaches the context only when a schoolbook was passed in.
        if (schoolbook != null) {
            paperContext.setSubjectCode(schoolbook!!.subjectCode)
        }
        account = loadAccount()
        isTeacher = account.isTeacher
        presenter.setActive(isTeacher)
        // The menu button always submits the current page and advances; onPageSelectedUi changes
        // its title and visibility.
        menuButton!!.setOnClickListener { submitCurrentPage() }

        paperPageData.setPaper(interpretation)
        // Without an answer sheet the store starts with an empty list of items.
        paperPageData.setItems(answerSheet?.revisionItems ?: ArrayList())
        presenter.setMode(presenterMode)

        // The hook runs after the store and mode are set and before the views are updated for the
        // mode, so subclasses can adjust state such as testPaperMode here.
        onPaperReady()
        updateModeViews()
    }

    fun setEntryId(entryId: Long?) {
        this.entryId = entryId
    }

    fun enablePaging() {
        viewPager.setPagingEnabled(true)
    }

    fun setTestPaperMode(testPaperMode: SpeechTestType?) {
        this.testPaperMode = testPaperMode
    }

    fun showUploadFailed() {
        statusTextView.visibility = View.VISIBLE
        statusDetailTextView.visibility = View.VISIBLE
        statusTextView.text = "上传失败..."
    }

    override fun setSuiteButtonVisible(suiteButtonVisible: Boolean) {
        suiteButton.visibility = if (suiteButtonVisible) View.VISIBLE else View.GONE
    }

    fun getAccount(): Account {
        return account
    }

    fun showUploading() {
        statusTextView.visibility = View.VISIBLE
        statusDetailTextView.visibility = View.GONE
        statusTextView.text = "上传中..."
    }

    fun getAnswerSheet(): StudentHomework? {
        return answerSheet
    }

    fun getSuiteEntryId(): Long? {
        return suiteEntryId
    }

    fun getInterpretation(): Interpretation? {
        return interpretation
    }

    fun getPresenterMode(): ExamMode {
        return presenterMode
    }

    fun getPaperContext(): PaperContext {
        return paperContext
    }

    fun getPaperPageData(): InputAnswerStore {
        return paperPageData
    }

    fun hideUploadStatus() {
        statusTextView.visibility = View.GONE
        statusDetailTextView.visibility = View.GONE
    }

    fun getPresenter(): QuizPageLoader {
        return presenter
    }

    open fun onPaperReady() {
    }

    open fun onPaperLoaded() {
        onUploadComplete()
    }

    /**
     * The paper's pages are built; answering starts.
     */
    open fun onUploadComplete() {
    }

    /**
     * Only testing mode shows a clock: with a time limit it counts down, for example a limit of
     * 600 with spentTime 120 shows 480 remaining; without one it shows the time used.
     */
    override fun updateSpentTimeText() {
        if (spentTime == null) return

        if (presenterMode == ExamMode.testing) {
            val timeLimit = paperContext.getTimeLimit()?.toLong()
            if (timeLimit != null) {
                val left = timeLimit - spentTime!!
                spentTimeTextView.visibility = View.VISIBLE
                spentTimeTextView.text = "剩余时间 ${DateFormats.formatDuration(left)}"
            } else {
                spentTimeTextView.visibility = View.VISIBLE
                spentTimeTextView.text = "已用时 ${DateFormats.formatDuration(spentTime!!)}"
            }
        } else {
            spentTimeTextView.visibility = View.GONE
        }
    }

    fun getSchoolbook(): Schoolbook? {
        return schoolbook
    }

    fun getTapeAction(): ((List<UserInput>, StudentHomework) -> Observable<StudentHomework>)? {
        return tapeAction
    }

    fun getEntryIdValue(): Long? {
        return entryId
    }

    fun getTicketCode(): String? {
        return ticketCode
    }

    override fun setPreviewButtonVisible(previewButtonVisible: Boolean) {
        previewButton.visibility = if (previewButtonVisible) View.VISIBLE else View.GONE
    }

    fun getUploadManager(): UploadManager {
        return uploadManager
    }

    /**
     * Preview mode shows the reminder section; every other mode hides the finished label.
     */
    fun updateModeViews() {
        if (presenter.getMode() == ExamMode.preview) {
            reminderSection.visibility = View.VISIBLE
        } else {
            finishedTextView.visibility = View.GONE
        }
    }

    /**
     * Collects the items of the papers, scores and user inputs, plus the store's current paper, so
     * their formulas are prepared before any page is built.
     */
    fun processPaper(testPaperContext: PaperContext) {
        showProgressDialog("正在处理数据...")

        val papers = testPaperContext.getPapers()
        val scores = testPaperContext.getScores()
        val userInputs = testPaperContext.getUserInputs()
        var oldList = papers.getItems() + scores.getItems() + userInputs.getItems()
        oldList = oldList + listOf(paperPageData.getPaper())

        // Formula preparation runs on an io thread; the observeOn placed before doOnNext puts the
        // pager setup below on the main thread.
        store.prepareFormulas(oldList, bridge)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnNext(
                        {
                            dismissCurrentDialog()

                            // Loads the pages into the loader first, because the adapter's count
                            // and the listener both read its question list.
                            setPaperContext(testPaperContext)
                            viewPager.adapter = PaperPagerAdapter(supportFragmentManager)
                            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                                override fun onPageScrollStateChanged(state: Int) {
                                    // The trailing preview page has no question page, so the
                                    // listener returns early there.
                                    if (viewPager.currentItem > presenter.getQuestions().size - 1) {
                                        return
                                    }
                                    val questionPage = presenter.getQuestions()[viewPager.currentItem]
                                    // Runs on each scroll-state change for the page under
                                    // currentItem, but not while submitCurrentPage is already
                                    // saving.
                                    if (questionPage is QuestionsPage && !submitting) {
                                        if (state == ViewPager.SCROLL_STATE_SETTLING) {
                                            // Paging is locked while the pager settles and
                                            // unlocked once the save finishes or fails, so a
                                            // second swipe cannot start during the save.
                                            viewPager.setPagingEnabled(false)
                                        }
                                        questionPage.save(this@HomeworkAnswerActivity)
                                                .subscribe(
                                                        {
                                                            viewPager.setPagingEnabled(true)
                                                        },
                                                        { it ->
                                                            viewPager.setPagingEnabled(true)
                                                            alertError(it)
                                                        }
                                                )
                                    }
                                }

                                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                                }

                                override fun onPageSelected(position: Int) {
                                    onPageChangedLoad(position)
                                    onPageSelectedUi(position)
                                }
                            })
                            // Without an entryId extra this is -1; a successful jump fires
                            // onPageSelected, otherwise the UI for page 0 is set up directly.
                            val entryId = intent.getLongExtra("entryId", -1L)
                            val result = jumpToEntry(entryId)
                            if (!result) {
                                onPageSelectedUi(0)
                            }
                        }
                )
                .subscribe(
                        {
                            // Calls the onPaperLoaded hook, which by default calls
                            // onUploadComplete, only after the adapter is installed.
                            onPaperLoaded()
                        },
                        { it ->
                            alertDialogAndFinish("公式处理失败")
                        }
                )
    }

    /**
     * presenter.load rebuilds the loader's pages from the new context, so a subclass override must
     * keep this call.
     */
    open fun setPaperContext(testPaperContext: PaperContext) {
        this.paperContext = testPaperContext
        presenter.load(this.paperContext)
    }

    protected fun <T> getIntentSerializable(name: String): T? {
        // T is erased, so the safe cast does not check the type: a missing extra gives null, and a
        // value of the wrong type fails only where the caller uses it.
        return intent.getSerializableExtra(name) as? T
    }

    /**
     * Without a tape action nothing is uploaded, so neither the time is recorded nor the upload
     * manager attached.
     */
    fun onPageChangedLoad(position: Int) {
        if (tapeAction == null) {
            return
        }

        recordSpentTime(position)
        uploadManager.attach(this)
    }

    /**
     * On the trailing preview page both floating buttons are hidden; on other pages the question
     * page binds itself to this activity and the suite repository.
     */
    open fun onPageSelectedUi(position: Int) {
        if (isLastPage(position)) {
            setSuiteButtonVisible(false)
            setPreviewButtonVisible(false)
        } else {
            val questionPage = presenter.getQuestions()[position]
            questionPage.bind(this, presenter.getSuitePageRepo())
        }

        // The counter is 1-based: with 5 pages, position 2 shows 3 of 5, and position 4 hides the
        // "next page" menu button.
        currentQuestionCountTextView.text = (position + 1).toString()
        pageCountTextView.text = getPageCount().toString()
        menuButton!!.visibility = View.VISIBLE
        setMenuTitle("下一页")
        menuButton!!.setTextColor(ContextCompat.getColor(this, R.color.text_primary_color))
        if (position >= getPageCount() - 1) {
            menuButton!!.visibility = View.GONE
        }
    }

    /**
     * The swt request sends the suite entry id, while stt and ttt send the value set by
     * setEntryId; each lambda asserts that its id is set when it runs.
     */
    fun bindTapeAction() {
        when (testPaperMode) {
            SpeechTestType.swt ->
                this.tapeAction = { userInputs, answerSheet ->
                    val tape = AnswerSheetTapeRequest()
                    tape.submitTape()
                    tape.setHomework(getSuiteEntryId()!!)
                    tape.setAnswerSheet(answerSheet.id)
                    tape.setToken(answerSheet.token)
                    tape.setUserInputs(userInputs)
                    executeRequest(tape)
                }

            // The response of this request is discarded: the lambda emits the answer sheet it was
            // given, so the upload step re-indexes the unchanged sheet.
            SpeechTestType.stt ->
                this.tapeAction = { userInputs, answerSheet ->
                    val tape = AnswerSheetTape()
                    tape.submit()
                    tape.setTestPaper(getEntryIdValue()!!)
                    tape.setAnswerSheet(answerSheet.id)
                    tape.setToken(answerSheet.token)
                    tape.setUserInputs(userInputs)
                    executeRequest(tape).map { answerSheet }
                }

            // This request is sent without the sheet's token, and its response becomes the new
            // answer sheet.
            SpeechTestType.ttt ->
                this.tapeAction = { userInputs, answerSheet ->
                    val tape = TeacherTapeAnswerSheetRequest()
                    tape.configureRequest()
                    tape.setTestPaper(getEntryIdValue()!!)
                    tape.setAnswerSheet(answerSheet.id)
                    tape.setUserInputs(userInputs)
                    executeRequest(tape)
                }

            else ->
                this.tapeAction = null
        }
    }

    /**
     * Counts the time spent and calls onTimeUp once seconds have passed.
     */
    fun startCountdown(seconds: Int, onTimeUp: () -> Unit) {
        // The timer is added to disposables, so clearing them also cancels onTimeUp.
        startSpentTimer()
        disposables.add(Observable.timer(seconds.toLong(), TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe { onTimeUp() })
    }

    // The names the pages and their parts call these by.
    fun loadAccount() = currentAccount()
    fun showProgressDialog(message: String) = showProgress(message)
    fun isFinished() = finished
    val viewPager4 get() = viewPager
    fun getPagePresenter() = presenter
    fun refreshPageState() = updateModeViews()
    fun lockPaging() = disablePaging()
    fun showAlert(message: String) = alertDialog(message)
    fun showAlertDialog(message: String) = alertDialogWithCallback(message)
    fun processTokenInvalidException(error: Throwable) = alertErrorAndFinish(error)
    fun analyticsTracker() = mixpanel
    fun prompt(title: String, message: String, action: String, cancel: String) = confirmDialog(title, message, action, cancel)
    fun unlockPaging() = enablePaging()
    fun onTokenInvalid(error: Throwable) = alertErrorAndFinish(error)
    fun updateUserInput(input: UserInput) = paperPageData.saveUserInput(input)

    fun jumpToEntry(entryId: Long): Boolean {
        // Returns the first page whose entries contain the id; -1 matches only if an entry has
        // that id.
        val index = presenter.getQuestions().indexOfFirst { it.entries().any { it.id == entryId } }
        if (index >= 0) {
            viewPager.currentItem = index
            return true
        }

        return false
    }

    fun setAnswerSheet(answerSheet: StudentHomework?) {
        this.answerSheet = answerSheet
    }

    fun setSuiteEntryId(suiteEntryId: Long?) {
        this.suiteEntryId = suiteEntryId
    }

    fun getPreviewFragmentClass(): Class<out TestPaperFragmentBase>? {
        return previewFragmentClass
    }

    fun setPaperContextValue(paperContext: PaperContext) {
        this.paperContext = paperContext
    }

    fun getFinished(): Boolean {
        return finished
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Dispatches on the result code alone; the entry result must carry an entryId extra, or
        // the assertions throw.
        if (resultCode == ENTRY_RESULT_CODE) {
            val entryId = data!!.extras!!.getLong("entryId")
            jumpToEntry(entryId)
        } else if (resultCode == SUITE_RESULT_CODE) {
            suiteButton.visibility = View.VISIBLE
        } else if (resultCode == PREVIEW_RESULT_CODE) {
            previewButton.visibility = View.VISIBLE
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun setFinished(finished: Boolean) {
        this.finished = finished
    }

    fun isTeacherMode(): Boolean {
        return isTeacher
    }

    fun isTestingWithoutEntries(): Boolean {
        // True during an unfinished test with no question attempts; this adds the trailing preview
        // page and makes isLastPage true for it.
        return presenter.getMode() == ExamMode.testing && !finished && questionPages.isEmpty()
    }

    fun isLastPage(position: Int): Boolean {
        return (isTestingWithoutEntries() && position == getPageCount() - 1)
    }

    override fun onBackPressed() {
        // An unfinished test asks before leaving and then returns restartResultCode; Cancel just
        // closes the dialog.
        if (presenter.getMode() == ExamMode.testing && !finished) {
            AlertDialog.Builder(this).apply {
                setCancelable(false)
                setTitle("是否确定要退出?")
                setPositiveButton("确定") { _, _ ->
                    setResult(TestPaperActivity.restartResultCode, Intent())
                    finish()
                }
                setNegativeButton("取消") { _, _ -> }
                showBuilderDialog(this)
            }
        } else {
            finish()
        }
    }

    fun getPageCount(): Int {
        // For example, 4 question pages in an unfinished test with no attempts give 5 pages, and
        // position 4 is the preview page.
        if (isTestingWithoutEntries()) {
            return presenter.getQuestions().size + 1
        } else {
            return presenter.getQuestions().size
        }
    }

    fun disablePaging() {
        viewPager.setPagingEnabled(false)
    }

    fun getQuestionPages(): List<QuestionAttempt> {
        return questionPages
    }

    fun setQuestionPages(entries: List<QuestionAttempt>) {
        this.questionPages = entries
    }

    override fun onDestroy() {
        stopSpentTimer()
        // Disposes the context's status, which onStop only pauses.
        paperContext.getStatus().dispose()
        Jzvd.releaseAllVideos()
        super.onDestroy()
        // After the pages' own onDestroy, which stop the speech.
        paperContext.synthesizer.shutdown()
    }

    override fun onStop() {
        paperContext.getStatus().pause()
        Jzvd.releaseAllVideos()
        super.onStop()
    }

    fun submitCurrentPage() {
        // Ignores repeated taps until the current save ends; doAfterTerminate clears the flag
        // after both success and error.
        if (submitting) return

        submitting = true

        val currentQuestionIndex = viewPager.currentItem
        val questionPage = presenter.getQuestions()[currentQuestionIndex]

        var submit: Observable<String> = Observable.just("OK")
        if (questionPage is QuestionsPage) {
            // Only question pages are saved; other pages go straight to the exit check.
            submit = questionPage.save(this@HomeworkAnswerActivity)
        }
        // Returns the fragment the adapter already made for this position; if it is an ExitGuard,
        // its checkExit runs after the save, and the value it emits is replaced by an empty string
        // because only completion matters.
        val currentPage = viewPager.adapter?.instantiateItem(viewPager, currentQuestionIndex) as? ExitGuard

        (if (currentPage != null) {
            submit.flatMap(Function { currentPage.checkExit() }).map {
                ""
            }
        } else {
            submit
        })
                .observeOn(AndroidSchedulers.mainThread())
                .doAfterTerminate {
                    submitting = false
                }
                .subscribe(
                        {
                            // Moves to the next page unless this is already the last one, which
                            // includes the trailing preview page.
                            if (currentQuestionIndex < getPageCount() - 1) {
                                viewPager.currentItem = currentQuestionIndex + 1
                            }
                        },
                        { it ->
                            alertError(it)
                        }
                )
    }

    inner class PaperPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return getPageCount()
        }

        override fun getItem(position: Int): Fragment {
            return createFragment(getPageType(position), position)
        }

        private fun createFragment(name: String, position: Int): Fragment {
            // Formulas are shown to teachers and to accounts subscribed to the ticket code.
            val showFormula = getAccount().isTeacher || getAccount().subscribed(getTicketCode())
            val fragment = when (name) {
                "QuestionPageFragment" -> {
                    QuestionPageFragment.newInstance(position, showFormula, isTeacherMode())
                }
                "SuitePageFragment" -> {
                    SuitePageFragment.newInstance(position)
                }
                "TestablePreviewFragment" -> {
                    // The preview fragment class must have been passed in, and it is built by
                    // reflection, so it needs a no-argument constructor.
                    getPreviewFragmentClass()!!.newInstance().apply {
                        arguments = bundleOf(
                                "position" to position,
                                "schoolbook" to getSchoolbook(),
                                "userInputs" to (getPaperPageData().getUserInputs() as Serializable)
                        )
                    }
                }
                "SpeakablePageFragment" -> {
                    // Speakable pages get the testable fragment only in testing or preview mode;
                    // the grade level comes from the account's primary grade, falling back to the
                    // schoolbook's grade.
                    if (presenter.getMode() == ExamMode.testing || presenter.getMode() == ExamMode.preview) {
                        val primaryGrade = getAccount().primaryGrade?.code ?: getSchoolbook()?.gradeCode
                        val level = ScoreCalculator.gradeLevel(primaryGrade)
                        TestablePageFragment.newInstance(position, showFormula, isTeacherMode(), level, getSchoolbook()?.subjectCode, getAnswerSheet())
                    } else {
                        QuestionPageFragment.newInstance(position, showFormula, isTeacherMode())
                    }
                }
                else -> {
                    // Receives every other name, including "TestPaperPageFragment", which
                    // getPageType returns but createFragment does not list.
                    QuestionFragmentBase.newInstance(position, showFormula, isTeacherMode())
                }
            }

            return fragment
        }

        fun getPageType(position: Int): String {
            if (isLastPage(position)) {
                return "TestablePreviewFragment"
            } else {
                val questionPage = presenter.getQuestions()[position]
                // A SpeakablePage may also be a QuestionsPage, so it is excluded here to reach its
                // own branch below.
                if (questionPage is QuestionsPage && questionPage !is SpeakablePage) {
                    return "QuestionPageFragment"
                } else if (questionPage is SuitePage) {
                    return "SuitePageFragment"
                } else if (questionPage is SpeakablePage) {
                    return "SpeakablePageFragment"
                } else {
                    return "TestPaperPageFragment"
                }
            }
        }
    }

    /**
     * Elapsed whole seconds are split evenly among the previous page's inputs with integer
     * division: 30 seconds over 4 inputs adds 7 to each. A page with no inputs gets nothing, and
     * the timer is reset in every case.
     */
    private fun recordSpentTime(position: Int) {
        val now = DateTime.now()
        val spentTime = Seconds.secondsBetween(timer, now).seconds
        if (position > 0) {
            // Time is recorded only when position is 1 or more and below the index of the last
            // question page.
            if (presenter.getQuestions().size - 1 > position) {
                val questionPage = presenter.getQuestions()[position - 1]
                if (questionPage is QuestionsPage) {
                    val questionIds = questionPage.questions().map { it.id }
                    val filteredInputs = paperPageData.getUserInputs().filterValues { questionIds.contains(it.questionId) }
                    for ((_, userInput) in filteredInputs) {
                        userInput.spentTime = userInput.spentTime + (spentTime / filteredInputs.size)
                    }
                }
            }
        }
        timer = DateTime.now()
    }

    /**
     * Maps each state to the status banner and posts UploadStateEvent so other subscribers can
     * refresh; errors from the stream are ignored.
     */
    private fun observeUploadState() {
        // 上传状态变更事件
        uploadManager.stateChanges()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            if (it == UploadManager.State.failed) {
                                showUploadFailed()
                            } else if (it == UploadManager.State.uploading) {
                                showUploading()
                            } else {
                                hideUploadStatus()
                            }

                            EventBus.getDefault().post(UploadStateEvent())
                        },
                        { }
                )
    }

    companion object {
        /**
         * Result codes compared with resultCode in onActivityResult.
         */
        private val ENTRY_RESULT_CODE: Int = 1
        val SUITE_RESULT_CODE: Int = 102
        val PREVIEW_RESULT_CODE: Int = 103
    }

}

/*
 * Runs a homework test paper. setup reads the homework, paper info and workathon head from the
 * host activity's intent, narrows the entries to the homework's partition and builds the quiz
 * pages. submitAnswers waits for pending uploads, then sends the held answers with the sheet id,
 * token and spent time, and passes the returned StudentHomework to handlePaperResultSuccess, which
 * records an analytics event before delegating to the base class. setup must run before
 * submitting, because it fills the lateinit fields.
 */
package com.ll100.leaf.ui.common.testable

import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.AnswerSheetTokenInvalidException
import com.ll100.leaf.client.SubmitHomeworkAnswerSheetRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.model.WorkathonHead
import io.reactivex.android.schedulers.AndroidSchedulers
import timber.log.Timber

@ActivityLayout(R.layout.fragment_testable_preview)
open class TestablePreviewFragment : TestPaperFragmentBase() {
    lateinit var testPaper: TestPaper
    lateinit var homework: Courseware
    lateinit var workathonHead: WorkathonHead
    lateinit var testPaperInfo: TestPaperInfo

    override fun handlePaperResultSuccess(answerSheet: StudentHomework, isNewly: Boolean) {
        pageActivity
            .analyticsTracker()
            .track("学生完成作业练习", testPaper, answerSheet, workathonHead, homework)

        super.handlePaperResultSuccess(answerSheet, isNewly)
    }

    override fun submitAnswers() {
        // The button stays disabled until the chain terminates on success or error, which stops a
        // second submission.
        getActionButton().isEnabled = false
        setBusyText("正在提交答案")

        // This is read before the chain starts, so a missing sheet throws here rather than inside
        // the stream.
        val answerSheet = pageActivity.answerSheet!!
        pageActivity.uploadManager.awaitUploads()
            .flatMap {
                // Answers are collected after the uploads finish, not at the moment submit is
                // pressed.
                val answers = ArrayList(answerHolder.getAnswerMap().values)

                val params = SubmitHomeworkAnswerSheetRequest()
                params.initRequest()
                params.setHomeworkId(homework.id)
                params.setAnswerSheetId(answerSheet.id)
                params.setToken(answerSheet.token)
                params.setSpentTime(spentTime)
                params.setUserInputs(answers)

                submitPaperResult(params)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterTerminate { getActionButton().isEnabled = true }
            .subscribe(
                { handlePaperResultSuccess(it, true) },
                {
                    // An invalid sheet token goes to the activity's handler; every other error
                    // takes the generic failure path.
                    if (it is AnswerSheetTokenInvalidException) {
                        baseActivity.processTokenInvalidException(it)
                    } else {
                        handleSubmitAnswersFailure(it)
                    }
                }
            )
    }

    @Throws(AccountInvalidException::class)
    override fun setup() {
        super.setup()
        homework = activity!!.intent.getSerializableExtra("homework") as Courseware
        testPaperInfo = pageActivity.intent.getSerializableExtra("testPaperInfo") as TestPaperInfo
        testPaper = testPaperInfo.testPaper
        workathonHead = activity!!.intent!!.getSerializableExtra("workathonHead") as WorkathonHead

        // A null partition id keeps all entries; otherwise, for example, id 5 with entries in
        // partitions 5, 7 and 5 keeps the two entries in partition 5.
        val filterPartitionId = homework.testPaperPartitionId
        if (filterPartitionId != null) {
            val filterTestPaperEntries = testPaperInfo.testPaperEntries.filter {
                it.partitionId == filterPartitionId
            }
            // The list is changed in place only after the filtered copy exists, so clearing cannot
            // lose the matches, and the PaperContext built below sees only those entries.
            testPaperInfo.testPaperEntries.clear()
            testPaperInfo.testPaperEntries.addAll(filterTestPaperEntries)
        }

        val paperContext = PaperContext.factory.create(testPaperInfo, baseActivity)

        val paperSetup = QuizPageBuilder(paperContext)
        paperSetup.build()

        setPages(paperSetup.pages)
        setPartitions(testPaper.partitions)

        Timber.d("Homework: %s", homework.id)
    }
}

package com.ll100.leaf.ui.student_workout

import com.ll100.leaf.client.ReviseAnswerSheetRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.QuestionAttempt
import com.ll100.leaf.model.RevisionState
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.ui.common.testable.QuestionsPage
import com.ll100.leaf.ui.common.testable.HomeworkAnswerActivity
import com.ll100.leaf.ui.common.testable.PaperContext
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus

/**
 * Correcting (订正) a submitted test paper: the questions still to be revised are answered again
 * and sent with ReviseAnswerSheetRequest. The revised answer sheet is posted on the EventBus, where
 * TestPaperActivity takes it, and the screen closes.
 */
class TestPaperRevisingActivity : HomeworkAnswerActivity() {
    lateinit var testPaperInfo: TestPaperInfo
    lateinit var homework: Courseware

    override fun onPaperReady() {
        testPaperInfo = getIntentSerializable("testPaperInfo")!!
        homework = getIntentSerializable("homework")!!
        val revisionItems: List<QuestionAttempt> = getIntentSerializable("revisionItems") ?: ArrayList()
        setQuestionPages(revisionItems.filter { it.state != RevisionState.revised })

        paperContext = PaperContext.create(testPaperInfo, this)
        answerSheet?.let { paperPageData.indexAnswers(it.answerInputs) }
        processPaper(paperContext)

        setMenuAction("提交订正") { submitRevision() }
    }

    /**
     * Each page shown resets the toolbar button to the paper's "下一页" (hidden on the last page); here it stays the
     * correction's submit.
     */
    override fun onPageSelectedUi(position: Int) {
        super.onPageSelectedUi(position)
        setMenuAction("提交订正") { submitRevision() }
    }

    /**
     * Keeps the answers of the page on screen, then sends all the answers given.
     */
    private fun submitRevision() {
        val answerSheet = this.answerSheet ?: return
        showProgress("正在提交订正...")
        val questionPage = presenter.questions.getOrNull(viewPager.currentItem)
        val save: Observable<String> = if (questionPage is QuestionsPage) questionPage.save(this) else Observable.just("OK")
        save.flatMap {
            val request = ReviseAnswerSheetRequest()
            request.initRequest()
            request.setHomework(homework)
            request.setAnswerSheet(answerSheet)
            request.setUserInputs(paperPageData.userInputs.values.toList())
            executeRequest(request)
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({ revised ->
            dismissCurrentDialog()
            EventBus.getDefault().post(revised)
            finish()
        }, {
            dismissCurrentDialog()
            alertError(it)
        })
    }
}

package com.ll100.leaf.ui.student_workout

import android.os.Bundle
import android.view.View
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.StudentRepeatTextRequest
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.FormattedText
import com.ll100.leaf.common.dialog.SubscribeDialog
import com.ll100.leaf.ui.common.speakable.PlaybackController
import io.reactivex.Observable
import org.jetbrains.anko.startActivityForResult

/**
 * A repeat-after (跟读) homework: the text with the student's submitted recording and its scores,
 * or the start section. Starting (and redoing before the deadline) needs a subscription to the
 * homework's ticket; the recording is done in HomeworkSpeakableTestingActivity, whose record comes
 * back under speakableRequestCode.
 */
open class HomeworkRepeatTextActivity : HomeworkSpeakablePreviewActivity() {

    open val typeName = "课本跟读"

    /**
     * The homework's text, by its courseware token.
     */
    protected open fun requestText(): Observable<out FormattedText> {
        val request = StudentRepeatTextRequest()
        request.configureRequest()
        request.setToken(homework.coursewareToken)
        return executeRequest(request)
    }

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        scoreType = homework.coursewareStandard
        coursewareTypeTitle.text = listOfNotNull(typeName, homework.coursewareSubhead).joinToString(" - ")
    }

    override fun requestSpeakableJson(): Observable<String> {
        return requestText().map { text ->
            speakableText = text
            courseware = text as Courseware2
            "OK"
        }
    }

    /**
     * This screen only previews; items are played in the testing screen.
     */
    override fun getSpeakableItem(index: Int): PlaybackController {
        throw NotImplementedError("should never invoke!")
    }

    override fun selectItem(index: Int, seek: Boolean) {
        this.index = index
    }

    override fun onItemFinished() {
    }

    override fun onHomeworkReady() {
        headerView.detailShowTextView.setOnClickListener {
            previewState = HomeworkPreviewState(this, workathonHead, homework, homeworkPaper, null, courseware.code)
            previewState!!.show()
        }
        textableFooterLayout.bindCourseware(courseware)
        textableFooterLayout.startButton.setOnClickListener { startTesting() }
        redoSection.redoButton.setOnClickListener { startTesting() }

        if (account.subscribed(homework.ticketCode)) {
            vipWarningView.visibility = View.GONE
        } else {
            vipWarningView.visibility = View.VISIBLE
            vipWarningView.setup(account, appSettings, homework.ticketCode, this)
        }
    }

    private fun startTesting() {
        if (!account.subscribed(homework.ticketCode)) {
            SubscribeDialog(this, appSettings, account, homework.ticketCode, true).show()
            return
        }
        startActivityForResult<HomeworkSpeakableTestingActivity>(speakableRequestCode,
                "homework" to homework,
                "courseware" to courseware,
                "schoolbook" to schoolbook
        )
    }
}

/*
 * Runs a homework test paper from intent extras, restoring saved answers and progress scores
 * before it lays out the paper. Then, in onUploadComplete, it jumps to the first unanswered
 * question, starts an exam countdown or an elapsed timer, and syncs progress scores every 20
 * seconds. progressData is the score map the server last held, and it is compared with
 * paperPageData.scores to decide whether a sync is needed. Submission waits for uploads, sends all
 * inputs, deletes their local files and returns the answer sheet to the caller.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Intent
import com.google.gson.reflect.TypeToken
import com.ll100.leaf.client.AnswerSheetTokenInvalidException
import com.ll100.leaf.client.HomeworkAnswerSheetProgressRequest
import com.ll100.leaf.client.SubmitHomeworkAnswerSheetRequest
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.WorkathonHead
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.SpeechTestType
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.ui.student_workout.TestPaperActivity
import com.ll100.leaf.utils.FileUtils
import com.ll100.leaf.utils.JsonCodec
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers
import org.joda.time.DateTime
import timber.log.Timber
import org.joda.time.Seconds
import java.util.concurrent.TimeUnit

class TestPaperPageActivity : HomeworkAnswerActivity() {

    lateinit var testPaperInfo: TestPaperInfo

    override fun onPaperReady() {
        answerSheet = getIntentSerializable("answerSheet")
        // testPaperInfo must be present in the intent or this throws, while answerSheet may be
        // null.
        testPaperInfo = getIntentSerializable("testPaperInfo")!!
        suiteEntryId = intent.getLongExtra("homeworkId", -1)
        setEntryId(testPaperInfo.testPaper.id)

        intent.getStringExtra("testableType")?.let {
            testPaperMode = JsonCodec.fromJson2(it, SpeechTestType::class.java)
        }
        Timber.d("TestPaper: %s", testPaperInfo.testPaper.id)

        paperContext = PaperContext.factory.create(testPaperInfo, this)
        if (answerSheet?.answerInputs != null) {
            paperPageData.indexAnswers(answerSheet!!.answerInputs!!)
        }

        paperContext.allowStudentsPublishedScore = intent.getBooleanExtra("isAllowStudentsPublishedScore", true)

        paperPageData.paper = interpretation

        if (answerSheet?.progressDataText != null) {
            progressData = JsonCodec.fromJson2<MutableMap<String, Double>>(
                answerSheet!!.progressDataText!!,
                object : TypeToken<MutableMap<String, Double>>() {}.type
            )
            paperPageData.scores = progressData
        }

        processPaper(paperContext)
    }

    /**
     * Scores the server last reported: empty until onPaperReady restores them or a sync response
     * returns them.
     */
    var progressData: MutableMap<String, Double> = HashMap()

    override fun onUploadComplete() {

        val workathonHead = getIntentSerializable<WorkathonHead>("workathonHead")
        val homework = getIntentSerializable<Courseware>("homework")

        // Jump to the first question that has not been answered yet
        val answerInput = answerSheet?.answerInputs?.firstOrNull { it.state == AnswerState.unfilled }
        if (answerInput != null) {
            val entry = testPaperInfo.testPaperEntries.firstOrNull { it.questionId == answerInput.questionId }
            val entryId = entry?.id ?: -1L
            // When no paper entry matches, -1 is passed to jumpToEntry, and if the jump returns
            // false the first page is shown.
            if (!jumpToEntry(entryId)) {
                onPageSelectedUi(0)
            }
        }

        if (workathonHead != null) {
            if (workathonHead.isExamOrClassroom() && answerSheet != null) {
                if (homework?.examTime != null) {
                    if (presenterMode == ExamMode.testing) {
                        paperContext.isExam = true

                        val responseDate = answerSheet!!.responseDate
                        val startAt = answerSheet!!.startAt
                        val examTime = homework.examTime
                        // Time used runs from the sheet's start to its response date. For example,
                        // examTime 3600 with startAt 10:00:00 and responseDate 10:20:00 gives 1200
                        // seconds spent and 2400 remaining, while 3600 or more seconds spent ends
                        // the page with an alert.
                        val spendTime = Seconds.secondsBetween(DateTime(startAt), DateTime(responseDate))
                        val remainExamTime = examTime - spendTime.seconds
                        if (remainExamTime > 0) {
                            paperContext.remainingSeconds = remainExamTime
                            paperContext.countdownEnabled = true
                        } else {
                            alertDialogAndFinish("考试已结束, 不能答题.")
                        }
                    }
                }
            }
        }
        // A time limit starts a countdown whose expiry submits the paper; without one, elapsed
        // time is tracked instead.
        if (paperContext.timeLimit != null) {
            startCountdown(paperContext.timeLimit!!, {
                submitTestPaper(homework)
            })
        } else {
            startSpentTimer()
        }

        // Upload changed progress every 20 seconds until the page is closed
        if (paperContext.syncProgress) {
            // takeUntil checks the page state on each tick, so the loop stops on the first tick
            // after the activity is finishing or destroyed.
            Observable.interval(20, TimeUnit.SECONDS).takeUntil(Predicate<Long> {
                isFinishing || isDestroyed
            }).flatMap {
                val customRequest: Observable<StudentHomework>
                // A request is sent only when there are scores and they differ from progressData.
                // Otherwise the current answerSheet is re-emitted, so the subscriber reads its
                // progressDataText again.
                if (paperPageData.scores.isNotEmpty() && progressData != paperPageData.scores) {
                    customRequest = executeRequest(HomeworkAnswerSheetProgressRequest().also {
                        it.configureRequest()
                        it.setAnswerSheet(answerSheet!!.id)
                        it.setHomework(homework!!.id)
                        it.setToken(answerSheet!!.token)
                        it.setProgressDataText(JsonCodec.toJson2(paperPageData.scores))
                    })
                } else {
                    customRequest = Observable.just(answerSheet!!)
                }
                // Request errors are logged and replaced by an empty stream, so one failed sync
                // does not end the interval.
                customRequest.doOnError { Timber.e(it) }.onErrorResumeNext(Observable.empty<StudentHomework>())
            }.subscribeOn(Schedulers.io()).subscribe({
                // The server's returned scores become the baseline for the next comparison.
                if (it.progressDataText != null) {
                    progressData =
                        JsonCodec.fromJson2<MutableMap<String, Double>>(it.progressDataText!!, object : TypeToken<MutableMap<String, Double>>() {}.type)
                }
            }, {})
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A finished answer sheet from the child activity goes straight back to this activity's
        // caller with the same result code; data and its extras must be present.
        if (resultCode == TestPaperActivity.answerSheetResultCode) {
            val answerSheet = data!!.extras!!.getSerializable("answerSheet") as StudentHomework
            val spentTime = data.extras!!.getLong("spentTime")

            val intent = Intent()
            intent.putExtra("answerSheet", answerSheet)
            intent.putExtra("spentTime", spentTime)
            setResult(TestPaperActivity.answerSheetResultCode, intent)
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun submitTestPaper(homework: Courseware?) {
        showProgress("考试已结束, 请不要关闭页面, 正在提交考试试卷...")
        // Inputs are captured before waiting for uploads, and this same list is both submitted and
        // cleaned up afterwards.
        var inputs = paperPageData.userInputs.values.toMutableList()
        // Submission starts only after pending uploads finish; homework, answerSheet and spentTime
        // must be non-null by then.
        uploadManager.waitForUploads().flatMap {
            executeRequest(SubmitHomeworkAnswerSheetRequest().also {
                it.initRequest()
                it.setHomeworkId(homework!!.id)
                it.setAnswerSheetId(answerSheet!!.id)
                it.setToken(answerSheet!!.token)
                it.setSpentTime(spentTime!!)
                it.setUserInputs(inputs)
            })
        }.observeOn(AndroidSchedulers.mainThread()).subscribe({ sheet ->
            for (input in inputs) {
                // Local audio and attachment files are deleted only after the server accepts the
                // submission.
                input.removeLocalFiles()

                for (attachment in input.attachments) {
                    FileUtils.deleteFileByPath(attachment.fileUrl)
                }
            }
            dismissCurrentDialog()
            showAlertDialog("考试已结束").subscribe({
                val intent = Intent()
                intent.putExtra("answerSheet", sheet)
                intent.putExtra("spentTime", sheet!!.spentTime)
                setResult(TestPaperActivity.answerSheetResultCode, intent)
                finish()
            }, {})
        }, {
            dismissCurrentDialog()
            // An invalid answer sheet token closes the page after the alert; any other error only
            // shows an alert and leaves the page open.
            if (it is AnswerSheetTokenInvalidException) {
                this.alertErrorAndFinish(it)
            } else {
                this.alertError(it)
            }
        })
    }
}

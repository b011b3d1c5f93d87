package com.ll100.leaf.ui.student_workout

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.base.FormulaCache
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.HomeworkPaperFetch
import com.ll100.leaf.client.JsonRequest
import com.ll100.leaf.model.Account
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.HomeworkPaperHolder
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.EventPropsSource
import com.ll100.leaf.model.WorkathonHead
import com.ll100.leaf.startup.AnalyticsTracker
import com.ll100.leaf.utils.SpentTimeListener
import io.reactivex.Observable

/**
 * The base of the student's homework screens. It reads the homework, its assignment and the
 * subject from the extras "homework", "workathon" and "subject", holds the student's paper of the
 * homework and fetches it.
 */
abstract class BaseWorkoutActivity : BaseActivity3(), HomeworkSpeakableDelegate {
    lateinit var homework: Courseware
    lateinit var workathon: WorkathonHead
    lateinit var subject: Subject
    lateinit var account: Account

    /**
     * Null until fetched, and when the student has no paper for the homework yet.
     */
    override var homeworkPaper: HomeworkPaper? = null

    val progress = HomeworkStateHelper(this)

    // The same things under the names the homework screens use for them.
    val assignment: WorkathonHead get() = workathon
    val headworkListDetail: WorkathonHead get() = workathon
    val subscriptions: Account get() = account
    /** The subject carries the ticket of the features beyond the homework (redo, strengthen). */
    val ticketHolder: Subject get() = subject
    val workoutState: HomeworkStateHelper get() = progress
    val homeworkPaperStatus: HomeworkStateHelper get() = progress
    val currentHomeworkDoc: HomeworkStateHelper get() = progress
    fun workoutSession(): HomeworkStateHelper = progress
    val currentHomeworkPaper: HomeworkPaper? get() = homeworkPaper
    fun currentHomeworkPaper(): HomeworkPaper? = homeworkPaper
    val menuButton2: TextView? get() = menuButton
    /** The assignment as this student's work (its class is the student's). */
    fun student(): WorkathonHead = workathon
    val workout: WorkathonHead get() = workathon
    fun homework(): Courseware = homework
    val appStorage: FormulaCache get() = store

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        account = currentAccount()
        homework = intent.getSerializableExtra("homework") as Courseware
        workathon = intent.getSerializableExtra("workathon") as WorkathonHead
        subject = intent.getSerializableExtra("subject") as Subject
    }

    /**
     * The student's paper of this homework, boxed because there may be none.
     */
    fun requestHomeworkPaperBox(): Observable<HomeworkPaperHolder> {
        val request = HomeworkPaperFetch()
        request.fetch()
        request.setHomework(homework.id)
        return executeRequest(request)
    }

    fun fetchHomeworkPaper(): Observable<HomeworkPaperHolder> = requestHomeworkPaperBox()

    fun fetchHomeworkPaperBox(): Observable<HomeworkPaperHolder> = requestHomeworkPaperBox()

    fun updateHomeworkPaper(homeworkPaper: HomeworkPaper?) {
        this.homeworkPaper = homeworkPaper
    }

    fun setHomeworkPapers(homeworkPaper: HomeworkPaper?) {
        this.homeworkPaper = homeworkPaper
    }

    fun <T> invokeRequestBackground(request: JsonRequest<out T>): Observable<T> = executeRequest(request)

    @JvmName("executeThisRequest")
    fun <T> JsonRequest<out T>.executeRequest(): Observable<T> = this@BaseWorkoutActivity.executeRequest(this)

    @JvmName("errorMessageOfThis")
    fun Throwable.errorMessageOf(): String = errorMessageOf(this)

    @JvmName("updateThisBottomPadding")
    fun View.updateBottomPadding() = updateBottomPadding(this)

    fun showDialog(builder: AlertDialog.Builder) = showBuilderDialog(builder)

    /**
     * Starts counting the time spent, on a screen that counts it.
     */
    fun startSpentTime() {
        (this as? SpentTimeListener)?.startSpentTimer()
    }

    fun runAfterDelay() = startSpentTime()
}

/**
 * An event with the properties of the given models, as the homework screens record it.
 */
internal fun AnalyticsTracker.track(event: String, vararg trackables: EventPropsSource) = trackEventWithProps(event, *trackables)

internal fun AnalyticsTracker.trackEvent(event: String, vararg trackables: EventPropsSource) = trackEventWithProps(event, *trackables)

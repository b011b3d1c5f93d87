/*
 * A header view that shows spent time, finish time and a score. Each bind method reads these from
 * a different source: ScoreRecord, HomeworkPaper with SpeakableRecord, or SpeakableRecordHead.
 * Accuracy is turned into a displayed score by ScoreCalculator under the courseware's ScoreType.
 * As a SpentTimeListener it holds spentTime and its interval Disposable, and updateSpentTimeText
 * renders that value. The show and reset methods put back placeholders and hide the result row.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.ScoreRecord
import com.ll100.leaf.model.ScoreType
import com.ll100.leaf.model.SpeakableRecord
import com.ll100.leaf.model.SpeakableRecordHead
import com.ll100.leaf.utils.DateFormats
import com.ll100.leaf.utils.ScoreCalculator
import com.ll100.leaf.utils.SpentTimeListener
import io.reactivex.disposables.Disposable

class StudyTestableHeader(context: Context, attrs: AttributeSet): LinearLayout(context, attrs), SpentTimeListener {
    init {
        LayoutInflater.from(context).inflate(R.layout.study_speakable_header, this)
    }

    /**
     * These getters run findViewById on every access and cache nothing; the views exist once init
     * has inflated the layout.
     */
    val detailTextView: TextView
        get() {
            return findViewById(R.id.homework_test_paper_header_show_detail);
        }

    val resultLinearLayout: LinearLayout
        get() {
            return findViewById(R.id.homework_test_paper_result_layout);
        }

    val resultValueTextView: TextView
        get() {
            return findViewById(R.id.homework_test_paper_result_value);
        }
    val resultTagTextView: TextView
        get() {
            return findViewById(R.id.homework_test_paper_result_tag);
        }

    val estimateTimeTextView: TextView
        get() {
            return findViewById(R.id.homework_test_paper_header_deadline_at);
        }

    val finishedAtTextView: TextView
        get() {
            return findViewById(R.id.homework_test_paper_header_finished_time);
        }

    val spentTimeTextView: TextView
        get() {
            return findViewById(R.id.homework_test_paper_header_spent_time);
        }

    fun bindAnswerSheetHead(answerSheetHead: ScoreRecord, coursewareStandard: ScoreType) {
        // A null spentTime shows the unrecorded placeholder in place of a formatted duration.
        spentTimeTextView.text = "所用时间: " + (answerSheetHead.spentTime?.let{
            DateFormats.formatDuration(it)
        } ?:run {
            "未记录"
        })
        // submittedAt!! throws a NullPointerException when the record has no submission time.
        finishedAtTextView.text = "完成时间: " + DateFormats.formatDate(answerSheetHead.submittedAt!!, DateFormats.chineseDatePattern)

        // The same ScoreType converts the accuracy, supplies the tag label and formats the value,
        // so all three always match.
        val score = ScoreCalculator.convertScore(answerSheetHead.accuracy, coursewareStandard)
        resultTagTextView.text = coursewareStandard.label()
        resultValueTextView.text = ScoreCalculator.displayText(coursewareStandard, score)
        resultLinearLayout.visibility = View.VISIBLE
    }


    fun bindEstimateTime(courseware: Courseware2) {
        estimateTimeTextView.text = "预估时间: " + DateFormats.formatDuration(courseware.estimateTime)
    }

    /**
     * With no homeworkPaper, both times read as not finished. A paper without finishedAt still
     * shows its spent time. The estimate row is hidden, and the score comes from
     * bindSpeakableRecord.
     */
    fun bindHomeworkPaper(homeworkPaper: HomeworkPaper?, speakableRecord: SpeakableRecord?, coursewareStandard: ScoreType) {
        detailTextView.visibility = View.GONE
        homeworkPaper?.let {
            finishedAtTextView.text = "完成时间: " + (it.finishedAt?.let {
                DateFormats.formatChineseDate(it, DateFormats.minutePattern)
            } ?: run {
                "尚未完成"
            })
            spentTimeTextView.text = "所用时间: " + DateFormats.formatDuration(it.spentTime)
        } ?: run {
            finishedAtTextView.text = "完成时间: 尚未完成"
            spentTimeTextView.text = "所用时间: 尚未完成"
        }
        estimateTimeTextView.visibility = View.GONE
        bindSpeakableRecord(speakableRecord, coursewareStandard)

    }

    fun showUnrecordedTimes() {
        spentTimeTextView.text = "所用时间: 未记录"
        finishedAtTextView.text = "完成时间: 未记录"
    }

    fun showUnfinishedTimes() {
        spentTimeTextView.text = "所用时间: 尚未完成"
        finishedAtTextView.text = "完成时间: 尚未完成"
        resultLinearLayout.visibility = View.GONE
    }

    /**
     * A null record changes nothing, so a result row bound earlier stays visible with its old
     * score.
     */
    fun bindSpeakableRecord(speakableRecord: SpeakableRecord?, coursewareStandard: ScoreType) {
        speakableRecord?.let {
            val score = ScoreCalculator.convertScore(it.accuracy, coursewareStandard)
            resultTagTextView.text = coursewareStandard.label()
            resultValueTextView.text = ScoreCalculator.displayText(coursewareStandard, score)
            resultLinearLayout.visibility = View.VISIBLE
        }

    }

    fun bindSpeakableRecordHead(speakableRecordHead: SpeakableRecordHead, coursewareStandard: ScoreType) {
        spentTimeTextView.text = "所用时间: " + (speakableRecordHead.spentTime?.let {
            DateFormats.formatDuration(it)
        } ?:run {
            "未记录"
        })
        // The record's createdAt is shown as the finish time.
        finishedAtTextView.text = "完成时间: " + DateFormats.formatChineseDate(speakableRecordHead.createdAt, DateFormats.minutePattern)

        val score = ScoreCalculator.convertScore(speakableRecordHead.accuracy, coursewareStandard)
        resultTagTextView.text = coursewareStandard.label()
        resultValueTextView.text = ScoreCalculator.displayText(coursewareStandard, score)
        resultLinearLayout.visibility = View.VISIBLE

        // Storing the value here means later updateSpentTimeText calls render this record's
        // duration.
        spentTime = speakableRecordHead.spentTime
        resultLinearLayout.visibility = View.VISIBLE
    }
    /**
     * Back to the state before any record: no times and no result.
     */
    fun resetSpeakableHeader() {
        stopSpentTimer()
        showUnrecordedTimes()
        resultLinearLayout.visibility = View.GONE
    }

    override fun updateSpentTimeText() {
        // A null spentTime falls back to the unrecorded placeholder.
        spentTimeTextView.text = "所用时间: " + (spentTime?.let { DateFormats.formatDuration(it) } ?: "未记录")
    }

    /**
     * SpentTimeListener state: the duration in use and the Disposable of its interval
     * subscription.
     */
    override var spentTime: Long? = null
    override var spentTimeInterval: Disposable? = null

    /**
     * Runs action at once, on the calling thread, with no other effect.
     */
    fun onSpeakableAction(index: Int, action: () -> Unit) {
        action()
    }

    fun onSpeakableReset() {

    }
}

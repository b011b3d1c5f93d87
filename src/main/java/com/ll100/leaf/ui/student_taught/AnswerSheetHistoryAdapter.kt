/*
 * Binds each SpeakableRecordHead to a history row showing its creation time to the minute, its
 * spent time and a score tag. A tap on the content area passes the record to
 * selectSpeakableRecord. The score scale comes from the single courseware given at construction,
 * so every row is scored against that courseware's standard.
 */
package com.ll100.leaf.ui.student_taught

import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.SpeakableRecordHead
import com.ll100.leaf.utils.DateFormats
import com.ll100.leaf.utils.ScoreCalculator

class AnswerSheetHistoryAdapter(speakableRecords: List<SpeakableRecordHead>, private val courseware: Courseware2, val selectSpeakableRecord: (SpeakableRecordHead) -> Unit)
    : BaseQuickAdapter<SpeakableRecordHead, BaseViewHolder>(R.layout.answer_sheet_history_item, speakableRecords) {
    override fun convert(holder: BaseViewHolder, speakableRecord: SpeakableRecordHead) {
        with (holder.itemView) {
            val answerSheetHistoryCreatedAtTextView = findViewById<TextView>(R.id.answer_sheet_history_created_at_textView)
            val answerSheetHistorySpentTimeTextView = findViewById<TextView>(R.id.answer_sheet_history_spent_time_textView)
            val answerSheetHistoryContentLayout = findViewById<RelativeLayout>(R.id.answer_sheet_history_content_layout)
            val answerSheetHistoryTag = findViewById<TextView>(R.id.answer_sheet_history_tag)
            val answerSheetHistoryTagValue = findViewById<TextView>(R.id.answer_sheet_history_tag_value)

            answerSheetHistoryCreatedAtTextView.text = DateFormats.formatChineseDate(speakableRecord.createdAt, DateFormats.minutePattern)
            // When spentTime is null the label shows only its prefix, with an empty value.
            answerSheetHistorySpentTimeTextView.text = "用时：" + if (speakableRecord.spentTime != null) DateFormats.formatDuration(speakableRecord.spentTime!!) else ""
            answerSheetHistoryContentLayout.setOnClickListener {
                // The listener is set again on every bind, so a recycled row reports the record it
                // currently shows.
                selectSpeakableRecord(speakableRecord)
            }

            // The record's accuracy is converted to the courseware's standard. The tag then shows
            // that standard's label beside the display text of the converted score.
            val scoreType = courseware.standard
            val tagPair = ScoreCalculator.convertScore(speakableRecord.accuracy, scoreType)
            answerSheetHistoryTag.text = scoreType.label()
            answerSheetHistoryTagValue.text = ScoreCalculator.displayText(scoreType, tagPair)
        }
    }
}

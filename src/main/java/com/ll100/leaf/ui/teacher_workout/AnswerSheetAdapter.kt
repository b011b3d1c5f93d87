/*
 * Lists every student for one question, pairing each with an answer sheet by studentId through
 * sheetOf; both the row binding and the click handler use that lookup. convert gathers the
 * student's inputs for the question, ordered by questionInputId, into one text line and works out
 * a single state label. A click passes the matched sheet and the student to onClick.
 */
package com.ll100.leaf.ui.teacher_workout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.TestPaperEntry

/**
 * Students with their answers to one question. A row is tapped to revise that student's answer;
 * a student without a sheet here is shown but cannot be opened.
 */
class AnswerSheetAdapter(
    students: List<Student>,
    private val answerSheets: List<StudentHomework>,
    private val activity: BaseActivity,
    private val questionEntry: TestPaperEntry,
    private val onClick: (StudentHomework, Student) -> Unit
) : BaseQuickAdapter<Student, BaseViewHolder>(R.layout.item_answer_sheet_student, students) {

    init {
        setOnItemClickListener { _, _, position ->
            val student = getItem(position) ?: return@setOnItemClickListener
            sheetOf(student)?.let { onClick(it, student) }
        }
    }

    /**
     * This is a linear search, so if one student has two sheets in the list, the first one in list
     * order is used.
     */
    private fun sheetOf(student: Student): StudentHomework? = answerSheets.firstOrNull { it.studentId == student.id }

    override fun convert(helper: BaseViewHolder, item: Student) {
        helper.setText(R.id.answer_sheet_student_name, item.name)
        val inputs = sheetOf(item)?.answerInputs
            ?.filter { it.questionId == questionEntry.questionId }
            ?.sortedBy { it.questionInputId } ?: emptyList()
        helper.setText(R.id.answer_sheet_answer_text, inputs.joinToString("  ") { it.answerText ?: "(未作答)" })
        // Any pending input decides the label, so inputs [correct, pending] show 待批改. Only when
        // nothing is pending and every input is correct does it show 正确. A student with no inputs
        // for the question gets an empty label.
        helper.setText(R.id.answer_sheet_state, when {
            inputs.isEmpty() -> ""
            inputs.any { it.state == AnswerState.pending } -> "待批改"
            inputs.all { it.state == AnswerState.correct } -> "正确"
            else -> "错误"
        })
    }
}

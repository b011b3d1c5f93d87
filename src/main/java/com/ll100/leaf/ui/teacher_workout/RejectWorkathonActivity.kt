/*
 * Form for returning a homework's answer sheets to students with a remark. loadData takes the
 * homework, students, papers and answer sheets from intent extras. Tapping the student cell opens
 * RejectSelectAnswerSheetsActivity with this data and the current selection, and an OK result from
 * it replaces selectedAnswerSheets and refreshes the count. Submitting sends the chosen sheet ids
 * and the remark in a RejectAnswerSheetsRequest and, on success, finishes with
 * HomeworkMainActivity.rejectRequestCode as the result code.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.RejectAnswerSheetsRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.HomeworkPaper
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.Workathon
import io.reactivex.functions.Consumer
import java.io.Serializable
import com.ll100.common.layout.ActivityLayout
import kotterknife.bindView
import io.reactivex.android.schedulers.AndroidSchedulers

@ActivityLayout(R.layout.activity_reject_workathon)
class RejectWorkathonActivity : BaseActivity3() {
    val submitButton: MaterialButton by bindView(R.id.submit_button)
    val studentCell: RelativeLayout by bindView(R.id.student_cell)
    val studentTextView: TextView by bindView(R.id.student_cell_text)
    val remarkTextView: TextView by bindView(R.id.reject_remark)
    lateinit var homework: Courseware
    private var studentMapping: MutableMap<Long, Student> = hashMapOf()
    private var homeworkPapers: List<HomeworkPaper> = arrayListOf()
    private var answerSheets: List<StudentHomework> = arrayListOf()
    /**
     * Starts empty and changes only when the selection screen returns a result; it is never edited
     * in place here.
     */
    private var selectedAnswerSheets = arrayListOf<StudentHomework>()

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        setActionBarTitle("退回作业")

        homework = intent.getSerializableExtra("homework") as Courseware
        val workathon = intent.getSerializableExtra("workathon") as Workathon
        studentMapping = intent.getSerializableExtra("studentMapping") as MutableMap<Long, Student>
        homeworkPapers = intent.getSerializableExtra("homeworkPapers") as List<HomeworkPaper>
        answerSheets = intent.getSerializableExtra("answerSheets") as List<StudentHomework>

        studentCell.setOnClickListener {
            openSelectAnswerSheets()
        }
        submitButton.setOnClickListener {
            submitReject()
        }
    }

    fun openSelectAnswerSheets() {
        val intent = Intent(this, RejectSelectAnswerSheetsActivity::class.java)
        // The casts pick Intent's Serializable overload, because List is not Serializable at
        // compile time; the receiver casts the values back to ArrayList, so the lists must really
        // be ArrayLists at runtime.
        intent.putExtra("homeworkPapers", homeworkPapers as Serializable) // 作业
        intent.putExtra("answerSheets", answerSheets as Serializable)
        intent.putExtra("studentMapping", studentMapping as Serializable)
        intent.putExtra("selectedAnswerSheets", selectedAnswerSheets)
        // onActivityResult ignores request code 0, because this is the only activity started for a
        // result here.
        startActivityForResult(intent, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancel or back keeps the earlier selection and count text.
        if (resultCode != Activity.RESULT_OK) { return }
        // The selection screen sets RESULT_OK only together with an intent that carries this
        // extra, so the non-null assertions hold on that path.
        val bundle = data!!.extras
        selectedAnswerSheets = bundle!!.getSerializable("selectedAnswerSheets") as ArrayList<StudentHomework>
        updateStudentText()
    }

    fun updateStudentText() {
        studentTextView.text = "" + selectedAnswerSheets.size + "人"
    }

    fun submitReject() {
        // Nothing is sent with an empty selection, but an empty remark is still allowed.
        if (selectedAnswerSheets.isEmpty()) {
            showMessage("您尚未选择任何作业进行退回!")
            return
        }
        val request = RejectAnswerSheetsRequest()
        request.initRequest()
        request.setHomeworkId(homework.id)
        request.setRemark(remarkTextView.text.toString())
        // Only the ids of the chosen sheets are sent; the homework id comes from the Courseware
        // extra.
        request.setAnswerSheetIds(selectedAnswerSheets.map {
            it.id
        })
        executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                setResult(HomeworkMainActivity.rejectRequestCode, Intent())
                finish()
            }, Consumer { alertError(it) })
    }
}

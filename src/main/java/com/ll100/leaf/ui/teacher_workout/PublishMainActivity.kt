/*
 * Collects a publish form and sends it as one BatchWorkathonsRequest. The intent brings the
 * targets (class teacherships, each with an optional student pick) and an initial selection. The
 * selection is edited here by removal or replaced by what PublishCoursewareContainerActivity
 * returns, and the estimate line is recomputed on each change. stage, deadlineAt and the form
 * fields are checked by validate before publish builds anything. On success a HomeworkChangedEvent
 * is posted, which moves MainContainerFragment2's currentDate, and the activity finishes with
 * RESULT_OK from the success dialog's callback.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.BatchWorkathonsRequest
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.WorkathonHead
import com.ll100.leaf.utils.DateFormats
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.intentFor
import java.util.Calendar
import java.util.Date

/**
 * Publishing homework: the targets chosen before, the coursewares (more can be added from the
 * textbooks), the kind of homework, the deadline, whether students may see the answers, and a
 * remark. Publishing sends one BatchWorkathonsRequest and shows PublishSuccessDialog.
 */
@ActivityLayout(R.layout.activity_publish_main)
class PublishMainActivity : BaseActivity3() {

    val targetsTextView: TextView by bindView(R.id.publish_targets_text)
    val coursewareRecycler: RecyclerView by bindView(R.id.publish_courseware_list)
    val estimateTextView: TextView by bindView(R.id.publish_estimate_text)
    val addCoursewareView: TextView by bindView(R.id.publish_add_courseware)
    val stageGroup: RadioGroup by bindView(R.id.publish_stage_group)
    val examTimeLayout: LinearLayout by bindView(R.id.publish_exam_time_layout)
    val examTimeEditText: EditText by bindView(R.id.publish_exam_time_edit)
    val deadlineTextView: TextView by bindView(R.id.publish_deadline_text)
    val allowDisplayCorrectSwitch: Switch by bindView(R.id.publish_allow_display_correct)
    val remarkEditText: EditText by bindView(R.id.publish_remark_edit)
    val submitButton: MaterialButton by bindView(R.id.publish_submit_button)
    val bottomView: LinearLayout by bindView(R.id.bottom_submit_layout)

    var publishTargets = ArrayList<SelectedTeachership>()
    var choseCoursewares = ArrayList<CoursewareSelection>()
    var stage = "home"
    lateinit var deadlineAt: Date

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        updateBottomPadding(bottomView)

        @Suppress("UNCHECKED_CAST")
        publishTargets = ArrayList(intent.getSerializableExtra("publishTargets") as List<SelectedTeachership>)
        @Suppress("UNCHECKED_CAST")
        (intent.getSerializableExtra("choseCoursewares") as? List<CoursewareSelection>)?.let { choseCoursewares = ArrayList(it) }

        val primarySchool = currentAccount().teacherExtra?.primarySchool
        targetsTextView.text = publishTargets.joinToString("\n") { target ->
            val clazz = target.teachershipInfo.clazz
            // An empty studentships list means the whole class: the count comes from the class,
            // and publish sends the class id.
            val students = if (target.studentships.isEmpty()) "全班 ${clazz.studentshipsCount} 人" else "${target.studentships.size} 人"
            "${clazz.displayName(primarySchool)} (${target.teachershipInfo.teachership.subjectName}, $students)"
        }

        coursewareRecycler.layoutManager = LinearLayoutManager(this)
        renderCoursewares()
        addCoursewareView.setOnClickListener { openCoursewarePicker() }

        setupStages()

        // Default deadline: tomorrow 22:00.
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 22)
        // Seconds and milliseconds keep the current time's values; only the day, hour and minute
        // are changed.
        calendar.set(Calendar.MINUTE, 0)
        updateDeadline(calendar.time)
        deadlineTextView.setOnClickListener { pickDeadline() }

        submitButton.setOnClickListener { publish() }
    }

    private fun setupStages() {
        // The labels are keys into the merged map of homework and exam stages. Each button carries
        // its stage value as a tag, and the one matching the current stage ("home" at first)
        // starts checked.
        val stages = WorkathonHead.homeworkStages + WorkathonHead.examStages
        STAGE_LABELS.forEach { label ->
            val button = RadioButton(this)
            button.text = label
            button.id = View.generateViewId()
            button.tag = stages[label]
            stageGroup.addView(button)
            if (stages[label] == stage) {
                button.isChecked = true
            }
        }
        // Switching to an exam stage shows the exam-time field. validate and publish read that
        // field only while an exam stage is chosen.
        stageGroup.setOnCheckedChangeListener { group, checkedId ->
            stage = group.findViewById<RadioButton>(checkedId).tag as String
            examTimeLayout.visibility = if (isExamStage()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Matches the chosen stage value, not a label, against the exam stages.
     */
    fun isExamStage(): Boolean = WorkathonHead.examStages.containsValue(stage)

    fun renderCoursewares() {
        // A new adapter is built after every change, and the estimate below is recomputed with it.
        val adapter = CoursewareChooseAdapter(choseCoursewares, true)
        adapter.setOnItemClickListener { _, _, position ->
            val selection = choseCoursewares[position]
            confirmDialog("移除课件", "确定不布置 ${selection.courseware.name} 吗?", "移除", "取消").subscribe {
                // Removes the tapped selection and redraws. The position comes from
                // choseCoursewares, the same list the adapter was built from.
                choseCoursewares.remove(selection)
                renderCoursewares()
            }
        }
        coursewareRecycler.adapter = adapter
        // A partition's time replaces its courseware's; times are in seconds.
        val seconds = choseCoursewares.map { it.partition?.estimateTime ?: it.courseware.estimateTime }.sum()
        // Example: 150 s and 200 s sum to 350 s, shown as 5 分 50 秒.
        estimateTextView.text = "共 ${choseCoursewares.size} 项, 预估 ${seconds / 60} 分 ${seconds % 60} 秒"
    }

    private fun openCoursewarePicker() {
        // The picker opens on the first target's teachership, so that class's schoolbook decides
        // what can be browsed; the exam flag follows the current stage.
        val target = publishTargets.first()
        startActivityForResult(intentFor<PublishCoursewareContainerActivity>(
            "teachershipInfo" to target.teachershipInfo,
            "choseCoursewares" to choseCoursewares,
            "isExamMode" to isExamStage()
        ), REQUEST_COURSEWARES)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK with a list replaces the selection; a cancelled result keeps the current
        // one.
        if (requestCode == REQUEST_COURSEWARES && resultCode == Activity.RESULT_OK && data != null) {
            @Suppress("UNCHECKED_CAST")
            (data.getSerializableExtra("choseCoursewares") as? List<CoursewareSelection>)?.let {
                choseCoursewares = ArrayList(it)
                renderCoursewares()
            }
        }
    }

    private fun updateDeadline(date: Date) {
        deadlineAt = date
        deadlineTextView.text = DateFormats.formatDate(date, DateFormats.minutePattern)
    }

    private fun pickDeadline() {
        val calendar = Calendar.getInstance()
        calendar.time = deadlineAt
        // Date first, then time: the time dialog opens only after a date is picked, and the
        // deadline changes only once both are chosen. Cancelling either dialog keeps the old
        // deadline.
        DatePickerDialog(this, { _, year, month, day ->
            TimePickerDialog(this, { _, hour, minute ->
                calendar.set(year, month, day, hour, minute, 0)
                updateDeadline(calendar.time)
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }

    /**
     * The reason the form cannot be sent yet, or null when it can.
     */
    fun validate(): String? {
        if (publishTargets.isEmpty()) return "请选择布置的班级"
        if (choseCoursewares.isEmpty()) return "请添加要布置的课件"
        // Compared with the time of sending, so a deadline that passed while the form was open is
        // refused.
        if (!deadlineAt.after(Date())) return "截止时间必须晚于当前时间"
        if (isExamStage()) {
            if (choseCoursewares.size != 1 || !choseCoursewares.first().courseware.isTestPaper) return "考试只能布置一份试卷"
            // Blank or non-numeric text counts as 0 and is refused, so publish can parse the field
            // with toInt.
            if ((examTimeEditText.text.toString().toIntOrNull() ?: 0) <= 0) return "请填写考试时长"
        }
        return null
    }

    private fun publish() {
        val error = validate()
        if (error != null) {
            alertDialog(error)
            return
        }
        val request = BatchWorkathonsRequest()
        request.prepare()
        // Whole classes go by class id; a pick of students goes by their studentship ids.
        request.setClazzIds(publishTargets.filter { it.studentships.isEmpty() }.map { it.teachershipInfo.clazz.id })
        // Targets with a student pick add no class id, and whole-class targets add no student ids,
        // so a mix of the two sends both lists.
        request.setStudentIds(publishTargets.flatMap { it.studentships }.map { it.id })
        request.setHomeworksAttributes(choseCoursewares)
        request.setStage(stage)
        // The publish time is the moment of sending; the form has no field for it.
        request.setPublishedAt(Date())
        request.setDeadlineAt(deadlineAt)
        request.setRemark(remarkEditText.text.toString())
        request.setAllowDisplayCorrect(allowDisplayCorrectSwitch.isChecked)
        // The exam time is sent only for exam stages. For example, 45 entered becomes 2700.
        if (isExamStage()) {
            // Entered in minutes, sent in seconds.
            request.setExamTime(examTimeEditText.text.toString().toInt() * 60)
        }

        showProgress("正在布置...")
        executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissCurrentDialog() }
            .subscribe({
                EventBus.getDefault().post(HomeworkChangedEvent())
                PublishSuccessDialog(this).showPublishSummary(publishTargets, choseCoursewares) {
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }, { alertError(it) })
    }

    companion object {
        /**
         * The order of the radio buttons. Each label is looked up as a key in homeworkStages or
         * examStages.
         */
        private val STAGE_LABELS = listOf("课后", "预习", "随堂考", "正式考试")
        private const val REQUEST_COURSEWARES = 1
    }
}

/*
 * Loads the teacher's teacherships and shows them grouped by subject, keeping the chosen classes
 * in selectedTeacherships; every redraw and the next step read that list. Any change, from the
 * list or from the student picker, goes through updateSelection, which stores it, updates the
 * counter and rebuilds the adapter. Picking students first fetches the class's enrollments and
 * groups together, then opens a dialog whose confirm replaces that class's entry in the selection.
 * The next button passes the selection and the chosen coursewares to PublishMainActivity, and a
 * successful publish closes this screen as well.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ClazzGroupsRequest
import com.ll100.leaf.client.ClazzStudentshipsRequest
import com.ll100.leaf.client.MyTeachershipInfosRequest
import com.ll100.leaf.model.ClassEnrollment
import com.ll100.leaf.model.Classroom
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.PrimarySchool
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.TeachershipInfo
import com.ll100.leaf.ui.common.school.MissingNumberComparator
import com.ll100.leaf.ui.common.school.StudentNameComparator
import com.ll100.leaf.ui.common.school.StudentNumberComparator
import com.ll100.leaf.utils.CompositeComparator
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import org.jetbrains.anko.intentFor

/**
 * First step of publishing: the classes (or some students of a class) the homework goes to,
 * grouped by subject. The coursewares chosen before (from a textbook or the cart) travel on to
 * PublishMainActivity; subjectId fixes the subject, -1 leaves it open.
 */
@ActivityLayout(R.layout.activity_clazz_list)
class ClazzListActivity : BaseActivity3() {

    val recyclerView: RecyclerView by bindView(R.id.clazz_list_recycler)
    val selectedTextView: TextView by bindView(R.id.clazz_list_selected_text)
    val nextButton: MaterialButton by bindView(R.id.clazz_list_next_button)
    val bottomView: RelativeLayout by bindView(R.id.bottom_submit_layout)

    /**
     * Starts empty and is replaced by a copy of the intent extra when one is passed; it is
     * forwarded to PublishMainActivity without changes.
     */
    var choseCoursewares = ArrayList<CoursewareSelection>()
    var subjectId = -1L
    var primarySchool: PrimarySchool? = null
    var teachershipInfos: List<TeachershipInfo> = ArrayList()
    /**
     * The student picker's confirm keeps one entry per teachership id, by removing the class's old
     * entry before adding the new one.
     */
    var selectedTeacherships: List<SelectedTeachership> = ArrayList()

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        updateBottomPadding(bottomView)

        @Suppress("UNCHECKED_CAST")
        (intent.getSerializableExtra("choseCoursewares") as? List<CoursewareSelection>)?.let { choseCoursewares = ArrayList(it) }
        subjectId = intent.getLongExtra("subjectId", -1L)
        // This is null when the account has no teacher data. It is passed both to the adapter and
        // to displayName for class titles.
        primarySchool = currentAccount().teacherExtra?.primarySchool

        recyclerView.layoutManager = LinearLayoutManager(this)
        nextButton.setOnClickListener { openPublish() }
        // Drawn before the request starts, so the counter shows 0 while the teacherships load.
        updateSelectedText()

        showProgress("加载中...")
        val request = MyTeachershipInfosRequest()
        request.initRequest()
        // doOnTerminate closes the loading dialog on success and on error alike. The list is drawn
        // only on success.
        executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissCurrentDialog() }
            .subscribe({
                teachershipInfos = it
                renderTeacherships()
            }, { alertError(it) })
    }

    fun renderTeacherships() {
        // One group per subject, in the order the subjects first appear.
        val groups = teachershipInfos.groupBy { it.teachership.subjectName }.toList()
        // The adapter is rebuilt with the current selection and subjectId, so each change is shown
        // by creating it again. Its selection callback ignores the second argument.
        recyclerView.adapter = TeachershipGroupAdapter(groups, selectedTeacherships, subjectId, primarySchool,
            { selection, _ -> updateSelection(selection) },
            { info -> loadStudents(info) })
    }

    private fun updateSelection(selection: List<SelectedTeachership>) {
        selectedTeacherships = selection
        updateSelectedText()
        renderTeacherships()
    }

    private fun updateSelectedText() {
        selectedTextView.text = "已选择 ${selectedTeacherships.size} 个班级"
    }

    private fun openPublish() {
        if (selectedTeacherships.isEmpty()) {
            showMessage("请选择要布置的班级")
            return
        }
        // The selection is copied into an ArrayList for the extra. The outcome returns in
        // onActivityResult under REQUEST_PUBLISH.
        startActivityForResult(intentFor<PublishMainActivity>(
            "publishTargets" to ArrayList(selectedTeacherships),
            "choseCoursewares" to choseCoursewares
        ), REQUEST_PUBLISH)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Published: this step is done too.
        if (requestCode == REQUEST_PUBLISH && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    private fun loadStudents(info: TeachershipInfo) {
        val clazzId = info.clazz.id
        val studentshipsRequest = ClazzStudentshipsRequest()
        studentshipsRequest.prepare()
        studentshipsRequest.setClazz(clazzId)
        val groupsRequest = ClazzGroupsRequest()
        groupsRequest.prepare()
        groupsRequest.setClazz(clazzId)

        showProgress("加载中...")
        // Both requests run together, and the picker opens only after both have answered; an error
        // in either goes to alertError and no dialog opens. Enrollments are sorted with a
        // CompositeComparator of the missing-number, number and name comparators before they are
        // shown.
        Observable.zip(executeRequest(studentshipsRequest), executeRequest(groupsRequest),
            BiFunction<ArrayList<ClassEnrollment>, ArrayList<Classroom>, Pair<List<ClassEnrollment>, List<Classroom>>> { studentships, groups ->
                studentships.sortedWith(CompositeComparator(MissingNumberComparator(), StudentNumberComparator(), StudentNameComparator())) to groups
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissCurrentDialog() }
            .subscribe({ showStudentPicker(info, it.first, it.second) }, { alertError(it) })
    }

    /**
     * Picks students of one class, by hand or by one of its groups. Confirming with every student
     * (or none) selects the whole class (or drops it).
     */
    private fun showStudentPicker(info: TeachershipInfo, studentships: List<ClassEnrollment>, groups: List<Classroom>) {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_select_students, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<TextView>(R.id.select_students_title).text = info.clazz.displayName(primarySchool)

        val current = selectedTeacherships.firstOrNull { it.teachershipInfo.id == info.id }
        // Reopening a class that has a partial pick starts from that pick. A class not yet chosen,
        // or one chosen whole (stored with empty studentships), starts with every student ticked.
        val initial: List<Student> = if (current == null || current.studentships.isEmpty()) {
            studentships.map { it.student }
        } else {
            current.studentships.map { it.student }
        }
        val adapter = StudentSelectAdapter(studentships, initial.toMutableList())
        adapter.setOnItemClickListener { _, _, position -> adapter.toggleStudent(studentships[position].student) }
        val listView = view.findViewById<RecyclerView>(R.id.select_students_list)
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter

        val groupsLayout = view.findViewById<android.widget.LinearLayout>(R.id.select_students_groups)
        // The first chip selects the whole class and is followed by one chip per group. Tapping a
        // chip replaces the current ticks with that chip's students.
        val choices = listOf<Pair<String, List<Student>>>("全班" to studentships.map { it.student }) +
            groups.map { group -> group.name to group.studentships.map { it.student } }
        choices.forEach { (name, students) ->
            val chip = TextView(this)
            chip.text = name
            chip.textSize = 13f
            chip.setTextColor(ContextCompat.getColor(this, R.color.teacher_theme))
            chip.setPadding(24, 12, 24, 12)
            chip.setOnClickListener { adapter.replaceSelectedStudents(students) }
            groupsLayout.addView(chip)
        }

        view.findViewById<TextView>(R.id.select_students_clear).setOnClickListener { adapter.clearSelection() }
        view.findViewById<TextView>(R.id.select_students_manage_groups).setOnClickListener {
            dialog.dismiss()
            // The picker closes before group management opens. Changes made there appear the next
            // time the picker is opened, because loadStudents fetches the groups again.
            startActivity(intentFor<GroupMainActivity>("clazzId" to info.clazz.id, "clazzName" to info.clazz.displayName(primarySchool)))
        }
        view.findViewById<TextView>(R.id.select_students_confirm).setOnClickListener {
            dialog.dismiss()
            val selectedIds = adapter.getSelectedStudents().map { it.id }.toSet()
            val others = selectedTeacherships.filter { it.teachershipInfo.id != info.id }
            // For example, in a 30-student class: no ticks removes the class; all 30 stores it
            // with empty studentships, meaning the whole class; 12 ticks stores those 12
            // enrollments. A group is attached only if its member ids are exactly those 12.
            val target = when {
                selectedIds.isEmpty() -> null
                selectedIds.size == studentships.size -> SelectedTeachership(info, emptyList(), null)
                else -> SelectedTeachership(
                    info,
                    studentships.filter { selectedIds.contains(it.student.id) },
                    // The group is kept when the pick is exactly its members.
                    groups.firstOrNull { group -> group.studentships.map { it.student.id }.toSet() == selectedIds }
                )
            }
            // The other classes keep their entries, while this class's old entry is replaced or
            // removed.
            updateSelection(if (target == null) others else others + target)
        }
        // Shown on its own, so dismissing the loading dialog cannot close it.
        dialog.show()
    }

    companion object {
        private const val REQUEST_PUBLISH = 1
    }
}

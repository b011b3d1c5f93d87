/*
 * Builds a new group from a class's students. loadData reads the class id from the launching
 * intent, and loadStudents fetches that class's enrollments, sorts them and hands them to
 * showStudents. showStudents fills the list with every student preselected, gives
 * selectedStudentships to the pick adapter, and wires row taps and the confirm button. createGroup
 * checks the name and the selection, then posts the group. finishWithGroup returns the created
 * Classroom to the caller under the "group" extra, with GroupMainActivity.RESULT_CREATED.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.ClazzStudentshipsRequest
import com.ll100.leaf.client.CreateGroupRequest
import com.ll100.leaf.model.Classroom
import com.ll100.leaf.model.ClassEnrollment
import com.ll100.leaf.ui.common.school.MissingNumberComparator
import com.ll100.leaf.ui.common.school.StudentNameComparator
import com.ll100.leaf.ui.common.school.StudentNumberComparator
import com.ll100.leaf.utils.CompositeComparator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import com.ll100.common.layout.ActivityLayout

@ActivityLayout(R.layout.activity_new_clazz_group)
class GroupCreateActivity : BaseActivity3() {

    lateinit var selectStudentShipListAdapter: StudentPickAdapter
    val rootContainer by bindView<RelativeLayout>(R.id.root_view)
    val studentsListView by bindView<RecyclerView>(R.id.new_group_list)
    val groupNameEditText by bindView<TextInputEditText>(R.id.new_group_name_et)
    val studentSelectedButton by bindView<MaterialButton>(R.id.clazz_selected_button)
    /**
     * Holds the students to send on create. It is the same list instance handed to
     * StudentPickAdapter in showStudents, and createGroup reads the ids from it directly.
     */
    private var selectedStudentships = arrayListOf<ClassEnrollment>()
    /**
     * Zero until loadData reads the "clazzId" extra, which also falls back to 0 when missing. The
     * student request and the create request are both scoped by it.
     */
    private var clazzId: Long = 0L
    private var students: List<ClassEnrollment>? = null


    private fun finishWithGroup(group: Classroom) {
        val returnIntent = Intent()
        returnIntent.putExtra("group", group)
        setResult(GroupMainActivity.RESULT_CREATED, returnIntent)
        finish()
    }

    private fun showStudents(students: List<ClassEnrollment>) {
        this.students = students
        // every student of the class starts out selected
        selectedStudentships.addAll(students)

        // The adapter gets the sorted list to show and selectedStudentships as its selection, so a
        // class of 30 students starts with 30 ids ready to send.
        selectStudentShipListAdapter = StudentPickAdapter(students, selectedStudentships)
        studentsListView.run {
            adapter = selectStudentShipListAdapter
            layoutManager = LinearLayoutManager(this@GroupCreateActivity)
        }
        // Positions index into the same sorted list the adapter shows, which lets
        // toggleStudentSelection map a tap back to its ClassEnrollment.
        selectStudentShipListAdapter.setOnItemClickListener { adapter, view, position ->
            toggleStudentSelection(position, students)
        }

        // The button is wired only after students have loaded, so createGroup cannot run before
        // the list and the selection exist.
        studentSelectedButton.setOnClickListener {
            createGroup()
        }
    }

    private fun loadStudents() {
        val request = ClazzStudentshipsRequest()
        request.prepare()
        request.setClazz(clazzId)
        executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer { results ->
                val comparator = CompositeComparator(
                    MissingNumberComparator(),
                    StudentNumberComparator(),
                    StudentNameComparator()
                )
                // Rows appear in the order of the composite built from these three comparators,
                // and tap positions refer to this sorted list.
                showStudents(results.sortedWith(comparator))
            }, Consumer { error ->
                alertError(error)
            })
    }

    private fun toggleStudentSelection(position: Int, students: List<ClassEnrollment>) {
        selectStudentShipListAdapter.toggleStudent(students[position])
    }

    private fun createGroup() {
        val groupName = groupNameEditText.text.toString()
        showProgress("正在创建")

        // Only a zero-length name is rejected here, before any request is built. A name made only
        // of spaces passes.
        if (groupName.isEmpty()) {
            alertDialog("分组名不能为空")
            return
        }

        // A group needs at least one selected student. With none selected, no request is sent and
        // a dialog is shown instead.
        if (selectedStudentships.isNotEmpty()) {
            val request = CreateGroupRequest()
            request.initRequest()
            request.setClazzId(clazzId)
            request.setName(groupName)
            request.setStudentshipIds(selectedStudentships.map { it.id })
            executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    // On success the progress dialog is dismissed before the activity finishes
                    // with the Classroom the server returned.
                    dismissCurrentDialog()
                    finishWithGroup(it)
                }, Consumer {
                    alertError(it)
                })
        } else {
            alertDialog("学生不能为空")
        }

    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setToolbarTitle("新建分组")
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))

        // The !! makes a launch without extras throw here, and a missing id falls back to 0.
        clazzId = intent.extras!!.getLong("clazzId", 0L)
        updateBottomPadding(rootContainer)
        // Students are requested only after clazzId is set, since the request is scoped to it.
        loadStudents()

    }
}

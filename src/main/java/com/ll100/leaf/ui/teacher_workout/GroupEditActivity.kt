/*
 * Edits or deletes an existing group. loadData reads the Classroom and the class id from the
 * intent, pre-fills the name field, and loadStudentships fetches and sorts the class's
 * enrollments. showStudentships preselects those already in the group and wires row taps to toggle
 * them and the button to updateGroup. updateGroup sends the name and the adapter's selected ids,
 * keeps the returned Classroom, and finishWithResult hands it back with RESULT_UPDATED. The menu
 * action goes through confirmDelete to deleteGroup, which finishes with RESULT_DELETED.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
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
import com.ll100.leaf.client.ClazzGroupDeleteRequest
import com.ll100.leaf.client.ClazzGroupUpdateRequest
import com.ll100.leaf.client.ClazzStudentshipsRequest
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
class GroupEditActivity : BaseActivity3() {

    val studentshipsRecycle by bindView<RecyclerView>(R.id.new_group_list)
    val groupNameEditText by bindView<TextInputEditText>(R.id.new_group_name_et)
    val studentSelectedButton by bindView<MaterialButton>(R.id.clazz_selected_button)
    val rootContainer by bindView<RelativeLayout>(R.id.root_view)
    /**
     * Set from the "group" extra in loadData and replaced by the server's copy after an update.
     * finishWithResult returns whatever this holds at that moment.
     */
    lateinit var group: Classroom
    private var clazzId: Long = 0L
    private var students: List<ClassEnrollment>? = null
    lateinit var selectStudentShipListAdapter: StudentPickAdapter


    private fun deleteGroup() {
        showProgress("正在删除")
        val request = ClazzGroupDeleteRequest()
        request.delete()
        request.setClazz(clazzId)
        request.setGroup(group)
        // doFinally dismisses the progress dialog whether the delete succeeds or fails. On success
        // the caller gets the group as it was loaded, under RESULT_DELETED.
        executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { dismissCurrentDialog() }
            .subscribe(Consumer {
                finishWithResult(GroupMainActivity.RESULT_DELETED)
            }, Consumer {
                alertError(it)
            })
    }

    /**
     * Both exits pass the current group under the "group" extra, and the result code tells the
     * caller whether it was updated or deleted.
     */
    private fun finishWithResult(action: Int) {
        val intent = Intent()
        intent.putExtra("group", group)
        setResult(action, intent)
        finish()
    }

    private fun showStudentships(students: List<ClassEnrollment>) {
        this.students = students
        // students already in the group start out selected
        val groupStudentships = group.studentships
        // Keeps only the loaded enrollments that group.studentships contains, in sorted order.
        // Group members that are not in the fetched class list get no row.
        val selectedStudents = students.filter { groupStudentships.contains(it) }

        // ArrayList copies the filtered list, so the selection is a list separate from the field
        // above. updateGroup reads it back through getSelectedStudents.
        selectStudentShipListAdapter = StudentPickAdapter(students, ArrayList(selectedStudents))
        studentshipsRecycle.run {
            adapter = selectStudentShipListAdapter
            layoutManager = LinearLayoutManager(this@GroupEditActivity)
        }

        studentSelectedButton.setOnClickListener {
            updateGroup()
        }

        selectStudentShipListAdapter.setOnItemClickListener { adapter, view, position ->
            toggleStudentship(position, students)
        }
    }

    private fun confirmDelete() {

        val builder = AlertDialog.Builder(this)
        // Not cancelable, so the dialog closes only through its buttons, and only the positive one
        // calls deleteGroup.
        builder.setCancelable(false)
        builder.setMessage("是否确定删除该分组")
        builder.setPositiveButton("确定") { di, i -> deleteGroup() }
        builder.setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
        showBuilderDialog(builder)
    }

    private fun loadStudentships() {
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
                showStudentships(results.sortedWith(comparator))
            }, Consumer { error ->
                alertError(error)
            })
    }

    private fun toggleStudentship(position: Int, students: List<ClassEnrollment>) {
        // Position indexes the sorted list on screen, the same list that was passed to the
        // adapter.
        selectStudentShipListAdapter.toggleStudent(students[position])
    }

    private fun updateGroup() {
        showProgress("正在修改")

        // The selection is read when the button is tapped, so it reflects every toggle made so
        // far. Unlike creation, no local check on the name or the selection runs before sending.
        val selectedStudents = selectStudentShipListAdapter.getSelectedStudents()
        val request = ClazzGroupUpdateRequest()
        request.update()
        request.setClazz(clazzId)
        request.setGroup(group)
        request.setName(groupNameEditText.text.toString())
        request.setStudentshipIds(selectedStudents.map { it.id })

        executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                dismissCurrentDialog()
            }.subscribe(Consumer { g ->
                group = g
                // Because group was just replaced, the caller receives the server's updated copy
                // rather than the one passed in.
                finishWithResult(GroupMainActivity.RESULT_UPDATED)
            }, Consumer { error ->
                alertError(error)
            })
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setToolbarTitle("编辑分组")
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))

        // Deleting goes through a non-cancelable confirmation dialog instead of running at once.
        setMenuAction("删除分组") { confirmDelete() }

        val revObject = intent.extras!!

        // The cast throws if the "group" extra is missing or is not a Classroom, and the !! above
        // throws when there are no extras at all.
        group = revObject.getSerializable("group") as Classroom
        clazzId = revObject.getLong("clazzId", 0L)

        updateBottomPadding(rootContainer)

        groupNameEditText.setText(group.name)
        groupNameEditText.requestFocus()

        // Students are fetched only after group is set, because showStudentships reads
        // group.studentships to preselect rows.
        loadStudentships()
    }
}

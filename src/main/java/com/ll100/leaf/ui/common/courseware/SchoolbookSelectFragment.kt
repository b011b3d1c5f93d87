/*
 * Shows the schoolbooks of one subject grouped by edition, and ends the hosting activity once the
 * user taps one. setupViews reads the subject id and the current schoolbook from the arguments
 * written by newInstance. It then loads books through a student or teacher request, chosen by the
 * account, refills the groups list and refreshes the group adapter. A tap stores the choice in
 * selectedSchoolbook and calls finishWithSelection. That call returns RESULT_OK with the book and
 * subject id only when the choice differs from the current book.
 */
package com.ll100.leaf.ui.common.courseware

import android.app.Activity
import android.content.Intent
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.client.SchoolbookList
import com.ll100.leaf.client.SchoolbookSubjectRequest
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.teacher_workout.SchoolbookGroupAdapter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

@ActivityLayout(R.layout.fragment_schoolbook_others)
class SchoolbookSelectFragment : BaseFragment() {
    private var subjectId: Long = 0
    private var schoolbook: Schoolbook? = null
    var selectedSchoolbook: Schoolbook? = null
    /**
     * Each entry pairs an edition name with its books. The list is cleared and refilled in place
     * rather than replaced, and the adapter is then notified.
     */
    val groups: MutableList<Pair<String, List<Schoolbook>>> = arrayListOf()
    lateinit var schoolbookAdapter: SchoolbookGroupAdapter

    val recycleView: RecyclerView by bindView(R.id.swipe_recycler)

    // Only report a result when the selection differs from the current schoolbook
    fun finishWithSelection() {
        // Ids are compared through safe calls, so both being null also counts as no change. For
        // example, a current id of 5 and a tapped id of 5 give RESULT_CANCELED with no intent.
        if (selectedSchoolbook?.id == schoolbook?.id) {
            userBaseActivity.setResult(Activity.RESULT_CANCELED)
        } else {
            val intent = Intent()
            intent.putExtra("schoolbook", selectedSchoolbook)
            intent.putExtra("subjectId", subjectId)
            userBaseActivity.setResult(Activity.RESULT_OK, intent)
        }

        userBaseActivity.finish()
    }

    override fun setupViews() {
        super.setupViews()

        // arguments must already be set, as newInstance does. A missing subjectId reads as 0.
        subjectId = arguments!!.getLong("subjectId", 0)
        schoolbook = arguments!!.getSerializable("schoolbook") as Schoolbook?

        schoolbookAdapter = SchoolbookGroupAdapter(groups, schoolbook) {
            selectedSchoolbook = it
            finishWithSelection()
        }
        recycleView.adapter = schoolbookAdapter
        recycleView.layoutManager = LinearLayoutManager(userBaseActivity)

        // Students and teachers load the same kind of list from different requests. Both requests
        // are built with the subject id and schooling set to false.
        val observable = if (userBaseActivity.currentAccount().isStudent) fetchStudentSchoolbooks() else fetchTeacherSchoolbooks()
        observable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Group schoolbooks by edition, keeping their order
                val newGroups = it.groupBy {
                    it.editionName.orEmpty()
                }.toList()
                groups.clear()
                groups.addAll(newGroups)
                schoolbookAdapter.notifyDataSetChanged()
            }, {
                // On failure the user sees an alert, and groups keeps whatever it held before.
                userBaseActivity.alertError(it)
            })
    }

    private fun fetchStudentSchoolbooks(): Observable<ArrayList<Schoolbook>> {
        val activity = userBaseActivity
        val request = SchoolbookList()
        request.fetch()
        request.setSubject(subjectId)
        request.setSchooling(false)
        return activity.executeRequest(request)
    }

    private fun fetchTeacherSchoolbooks(): Observable<ArrayList<Schoolbook>> {
        val activity = userBaseActivity
        val request = SchoolbookSubjectRequest()
        request.setSubject(subjectId)
        request.setSchooling(false)
        return activity.executeRequest(request)
    }

    companion object {
        fun newInstance(subjectId: Long, schoolbook: Schoolbook?): SchoolbookSelectFragment {
            val f = SchoolbookSelectFragment()
            val bundle = bundleOf(
                "subjectId" to subjectId,
                "schoolbook" to schoolbook
            )
            f.arguments = bundle
            return f
        }
    }
}

/*
 * Shows the textbooks a teacher can publish from for one schoolbook and opens the matching
 * publishing screen when a textbook is tapped. setupViews reads the arguments, then on first
 * layout starts the spinner, fetches unit modules and calls onRefresh. loadTextbooks joins two
 * textbook searches, and renderTextbookGroups groups the result into an adapter whose click
 * handler picks one of four activities by lookupBy. Picking another schoolbook returns through
 * onActivityResult, which reloads both the unit modules and the textbooks. choseCoursewares is the
 * same list object the adapter holds, so updateChoseCoursewares changes it in place.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.Activity
import android.content.Intent
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.TeacherSchoolbookUnitModulesRequest
import com.ll100.leaf.client.TeacherTextbookSearchRequest
import com.ll100.leaf.model.CoursewareSelection as ChoseCourseware
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.UnitModule
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import io.reactivex.Observable
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivityForResult
import com.ll100.common.layout.ActivityLayout
import kotterknife.bindView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer

@ActivityLayout(R.layout.fragment_publish_school)
class PublishSchoolbookFragment : BaseFragment(), ChoseCoursewareListener, SwipeRefreshLayout.OnRefreshListener {
    val schoolbookSelectSection by bindView<RelativeLayout>(R.id.schoolbook_select_section)
    val schoolbookNameTextView by bindView<TextView>(R.id.schoolbook_name_text)
    val recyclerView by bindView<RecyclerView>(R.id.swipe_recycler)
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_container)

    lateinit var schoolbookV3: Schoolbook
    lateinit var textbooks: List<Textbook>
    lateinit var unitModules: List<UnitModule>
    var subjectId: Long = 0
        private set
    var examMode = false

    lateinit var clazz: Clazz

    companion object Factory {
        fun newInstance(clazz: Clazz, schoolbook: Schoolbook, choseCoursewares: ArrayList<ChoseCourseware>, subjectId: Long, examMode: Boolean): PublishSchoolbookFragment {
            val fragment = PublishSchoolbookFragment()
            fragment.arguments = bundleOf(
                "clazz" to clazz,
                "schoolbook" to schoolbook,
                "choseCoursewares" to choseCoursewares,
                "subjectId" to subjectId,
                "examMode" to examMode
            )
            // The field is set as well as the argument because setupViews reads the argument with
            // the current field value as its default.
            fragment.examMode = examMode
            return fragment
        }
    }

    private fun loadTextbooks() {
        val cTextbooksObservable = buildTextbookRequest()
        val uTextbooksObservable = buildUnitTextbookRequest()

        // zip emits only once both searches have answered, with courseware/grouping results placed
        // before unit/unit_text ones. The "OK" string is just a signal, since textbooks is
        // assigned as a side effect. If either search fails, the error alert runs instead, and
        // doFinally stops the spinner in both cases.
        Observable.zip(cTextbooksObservable, uTextbooksObservable, BiFunction<List<Textbook>, List<Textbook>, String> { cTextbooks, uTextbooks ->
            textbooks = cTextbooks + uTextbooks
            "OK"
        }).observeOn(AndroidSchedulers.mainThread()).doFinally(Action {
            swipeRefreshLayout.setRefreshing(false)
        }).subscribe(Consumer<String> {
            renderTextbookGroups(textbooks)
        }, Consumer<Throwable> { userBaseActivity.alertError(it) })
    }

    /**
     * Runs alongside loadTextbooks, not before it. Until this answers, unitModules stays
     * uninitialised and textbook taps are ignored.
     */
    private fun refreshUnitModules() {
        userBaseActivity.executeRequest(
            TeacherSchoolbookUnitModulesRequest().apply {
                configureRequest()
                setSchoolbook(schoolbookV3.id)
            }
        ).observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<ArrayList<UnitModule>> {
            this.unitModules = it
        }, Consumer<Throwable> { userBaseActivity.alertError(it) })
    }

    fun renderTextbookGroups(textbooks: List<Textbook>) {
        // LinkedHashMap keeps groups in first-seen order. Books with no teacherGrouping go to
        // "拓展". For example, A("X"), B(null), C("X") gives {X: [A, C], 拓展: [B]}.
        val grouped = LinkedHashMap<String, ArrayList<Textbook>>()
        for (book in textbooks) {
            val teacherGrouping = book.teacherGrouping ?: "拓展"
            grouped.getOrPut(teacherGrouping) { ArrayList() } += book
        }

        // The click handler returns early if unitModules has not loaded yet, so a tap before
        // refreshUnitModules finishes does nothing.
        val textbookGroupAdapter = TextbookGroupAdapter(grouped, choseCoursewares) { textbook ->
            if (!::unitModules.isInitialized) return@TextbookGroupAdapter
            val pairs = arrayOf(
                "clazz" to clazz,
                "schoolbook" to schoolbookV3,
                "textbook" to textbook,
                "choseCoursewares" to choseCoursewares,
                "filter" to "school",
                "unitModules" to unitModules,
                "isExamMode" to examMode
            )

            // Any lookupBy other than "unit", "grouping" or "unit_text", null included, opens the courseware
            // list. Every branch uses request code 0 and the same extras.
            when (textbook.lookupBy) {
                "unit" -> userBaseActivity.startActivityForResult<PublishTextbookUnitActivity>(0, *pairs)
                "grouping" -> userBaseActivity.startActivityForResult<PublishTextbookGroupingActivity>(0, *pairs)
                "unit_text" -> userBaseActivity.startActivityForResult<PublishTextbookUnitTextActivity>(0, *pairs)
                else -> userBaseActivity.startActivityForResult<PublishTextbookCoursewareListActivity>(0, *pairs)
            }
        }

        recyclerView.adapter = textbookGroupAdapter
        recyclerView.layoutManager = LinearLayoutManager(userBaseActivity)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is false only when the list is at its top, so
                // pull-to-refresh works only from there.
                swipeRefreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
            }
        })
    }

    /**
     * This search is not limited to the current schoolbook; it asks for subject-wide textbooks
     * looked up by courseware or grouping.
     */
    fun buildTextbookRequest(): Observable<List<Textbook>> {
        return userBaseActivity.executeRequest(TeacherTextbookSearchRequest().apply {
            configureRequest()
            setFilter("school")
            setSubjectId(subjectId)
            setLookupBy(listOf("courseware", "grouping"))
        })
    }

    /**
     * This search is limited to the current schoolbook and asks for unit-based textbooks. It reads
     * schoolbookV3, so it must run after setupViews has set it.
     */
    fun buildUnitTextbookRequest(): Observable<List<Textbook>> {
        return userBaseActivity.executeRequest(TeacherTextbookSearchRequest().apply {
            configureRequest()
            setSchoolbookId(schoolbookV3.id)
            setFilter("school")
            setSubjectId(subjectId)
            setLookupBy(listOf("unit", "unit_text"))
        })
    }

    var choseCoursewares: ArrayList<ChoseCourseware> = ArrayList()
        private set
    /**
     * Clears and refills the existing list instead of replacing it, because the adapter built in
     * renderTextbookGroups holds this same list object.
     */
    override fun updateChoseCoursewares(choseCoursewares: ArrayList<ChoseCourseware>) {
        this.choseCoursewares.clear()
        this.choseCoursewares.addAll(choseCoursewares)
        recyclerView.adapter!!.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any RESULT_OK reply is treated as a schoolbook pick, whatever the request code; the
        // picker started below uses code 0.
        if (resultCode == Activity.RESULT_OK) {
            // The reply must carry a "schoolbook" extra; data!! throws if there is no intent.
            schoolbookV3 = data!!.getSerializableExtra("schoolbook") as Schoolbook
            schoolbookNameTextView.text = schoolbookV3.fullname
            refreshUnitModules()
            loadTextbooks()
        }
    }

    override fun onRefresh() {
        loadTextbooks()
    }

    override fun refreshAdapter() {
        recyclerView.adapter?.notifyDataSetChanged()
        super.refreshAdapter()
    }

    @Throws(AccountInvalidException::class)
    override fun setupViews() {
        super.setupViews()

        // Keys match those written in newInstance; subjectId falls back to 0 when absent.
        schoolbookV3 = arguments!!.getSerializable("schoolbook") as Schoolbook
        subjectId = arguments!!.getLong("subjectId", 0)
        examMode = arguments!!.getBoolean("examMode", examMode)
        clazz = arguments!!.getSerializable("clazz") as Clazz
        // Replaces the field's initial empty list, so this must happen before the first render
        // hands the list to the adapter.
        choseCoursewares = arguments!!.getSerializable("choseCoursewares") as ArrayList<ChoseCourseware>

        schoolbookNameTextView.text = schoolbookV3.fullname

        // Started through the fragment's own startActivityForResult so the result comes back to
        // this fragment's onActivityResult.
        schoolbookSelectSection.setOnClickListener {
            startActivityForResult(
                userBaseActivity.intentFor<SchoolbookV3Activity>("schoolbook" to schoolbookV3, "subjectId" to subjectId), 0
            )
        }

        swipeRefreshLayout.setOnRefreshListener(this)
        // post waits until the view is laid out so the refresh spinner can show. Unit modules and
        // textbooks are then fetched in parallel.
        swipeRefreshLayout.post {
            swipeRefreshLayout.setRefreshing(true)
            refreshUnitModules()
            onRefresh()
        }
    }
}

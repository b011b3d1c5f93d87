/*
 * Keeps the current level in three nullable fields. A null subject means the subject list. A
 * subject with a null schoolbook or textbook means the textbook list. All three set means the
 * courseware list. Pull-to-refresh, back() and the first load go through onRefresh, which reads
 * the level from those fields. openSubject and openTextbook set a field and then load the next
 * level directly. Every loader first sets the title and back button, then fetches and swaps in a
 * new adapter through load, which clears the spinner on success and on error.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.client.GradeSubjectsRequest
import com.ll100.leaf.client.LeafException
import com.ll100.leaf.client.StudentCoursewaresRequest
import com.ll100.leaf.client.StudentGradeSubjectSchoolbookRequest
import com.ll100.leaf.client.TextbookListRequest
import com.ll100.leaf.client.TextbookStatRequest
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareProgress
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import kotterknife.bindView
import org.jetbrains.anko.internals.AnkoInternals

/**
 * The student's self-study tab, one level at a time: the subjects of the student's grade, then
 * the textbooks of the subject's schoolbook, then a textbook's coursewares (the done ones marked).
 * A courseware opens its study screen; "返回" goes up a level.
 */
@ActivityLayout(R.layout.fragment_student_taught)
class StudentTaughtFragment : BaseFragment(), SwipeRefreshLayout.OnRefreshListener {
    val backTextView: TextView by bindView(R.id.student_taught_back_text)
    val titleTextView: TextView by bindView(R.id.student_taught_title_text)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.student_taught_swipe_layout)
    val recyclerView: RecyclerView by bindView(R.id.student_taught_list)

    private var subject: Subject? = null
    private var schoolbook: Schoolbook? = null
    /**
     * Set only when a textbook is opened; clearing this field alone steps back to the textbook
     * list.
     */
    private var textbook: Textbook? = null

    override fun setupViews() {
        recyclerView.layoutManager = LinearLayoutManager(userBaseActivity)
        swipeRefreshLayout.setOnRefreshListener(this)
        backTextView.setOnClickListener { back() }
        // Setting isRefreshing by hand shows the spinner for the first load; a direct onRefresh
        // call would not start it.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    /**
     * Reloads the level on screen.
     */
    override fun onRefresh() {
        // The fields are copied to locals because Kotlin will not smart-cast mutable properties,
        // and the when below needs them as non-null.
        val subject = this.subject
        val schoolbook = this.schoolbook
        val textbook = this.textbook
        when {
            subject == null -> loadSubjects()
            // The schoolbook is stored only inside the textbook fetch. A subject whose textbook
            // load failed therefore lands here again and fetches the schoolbook anew.
            schoolbook == null || textbook == null -> loadTextbooks(subject)
            else -> loadCoursewares(schoolbook, textbook)
        }
    }

    /**
     * From the coursewares, only textbook is cleared, returning to the same subject's textbook
     * list. From the textbooks, subject and schoolbook are cleared, returning to the subject list.
     * The level is then fetched again, not restored from earlier results.
     */
    private fun back() {
        if (textbook != null) {
            textbook = null
        } else {
            subject = null
            schoolbook = null
        }
        swipeRefreshLayout.isRefreshing = true
        onRefresh()
    }

    private fun showLevel(title: String, canGoBack: Boolean) {
        titleTextView.text = title
        backTextView.visibility = if (canGoBack) View.VISIBLE else View.GONE
    }

    /**
     * Delivers on the main thread so onLoaded can touch views. Errors are shown through the
     * activity, and the spinner is cleared either way.
     */
    private fun <T> load(source: Observable<T>, onLoaded: (T) -> Unit) {
        source.observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({ onLoaded(it) }, { userBaseActivity.alertError(it) })
    }

    private fun loadSubjects() {
        showLevel("自学", false)
        val grade = userBaseActivity.currentAccount().primaryGrade
        // Without a primary grade nothing can be requested. The spinner is stopped here because
        // load, which would clear it, is never reached.
        if (grade == null) {
            swipeRefreshLayout.isRefreshing = false
            userBaseActivity.alertError(LeafException("请先设置年级"))
            return
        }
        val request = GradeSubjectsRequest()
        request.prepare()
        request.setGrade(grade.code)
        load(userBaseActivity.executeRequest(request)) { subjects ->
            recyclerView.adapter = SubjectAdapter(subjects) { openSubject(it) }
        }
    }

    private fun openSubject(subject: Subject) {
        this.subject = subject
        swipeRefreshLayout.isRefreshing = true
        loadTextbooks(subject)
    }

    /**
     * The student's schoolbook of the subject, then its textbooks.
     */
    private fun loadTextbooks(subject: Subject) {
        showLevel(subject.name, true)
        // The grade is read again from the account rather than kept. Subjects are only listed once
        // a grade was found in loadSubjects.
        val grade = userBaseActivity.currentAccount().primaryGrade!!
        val schoolbookRequest = StudentGradeSubjectSchoolbookRequest()
        schoolbookRequest.configureRequest()
        schoolbookRequest.setGrade(grade.id)
        schoolbookRequest.setSubject(subject.id)
        // The schoolbook is stored in flatMap before the textbook list arrives, so openTextbook
        // can use it. If the textbook fetch then fails, schoolbook stays set while textbook is
        // still null.
        val source = userBaseActivity.executeRequest(schoolbookRequest).flatMap { schoolbook ->
            this.schoolbook = schoolbook
            val request = TextbookListRequest()
            request.setSchoolbookId(schoolbook.id)
            userBaseActivity.executeRequest(request)
        }
        load(source) { textbooks ->
            recyclerView.adapter = MoreTextbookAdapter(userBaseActivity, textbooks) { openTextbook(it) }
        }
    }

    private fun openTextbook(textbook: Textbook) {
        this.textbook = textbook
        swipeRefreshLayout.isRefreshing = true
        // schoolbook is non-null here because textbooks are only listed after the schoolbook fetch
        // has stored it.
        loadCoursewares(schoolbook!!, textbook)
    }

    /**
     * The textbook's coursewares with the student's progress; one with progress counts as done.
     */
    private fun loadCoursewares(schoolbook: Schoolbook, textbook: Textbook) {
        showLevel(textbook.name, true)
        val coursewaresRequest = StudentCoursewaresRequest()
        coursewaresRequest.configureRequest()
        coursewaresRequest.setTextbookSchoolbookId(schoolbook.id)
        coursewaresRequest.setTextbookId(textbook.id)
        val statRequest = TextbookStatRequest()
        statRequest.prepare()
        statRequest.setTextbook(textbook.id)
        // zip waits for both requests and pairs their results, so a failure of either fails the
        // whole load. Progress is keyed by coursewareId, and for a duplicate id the last entry
        // wins. With progress for ids 5 and 7, the courseware with id 9 finds no entry in the map.
        val source = Observable.zip(userBaseActivity.executeRequest(coursewaresRequest), userBaseActivity.executeRequest(statRequest),
                BiFunction<List<Courseware2>, List<CoursewareProgress>, Pair<List<Courseware2>, MutableMap<Long, CoursewareProgress>>> { coursewares, stats ->
                    coursewares to stats.associateBy { it.coursewareId }.toMutableMap()
                })
        load(source) { (coursewares, statMapping) ->
            val adapter = CoursewareAdapter(coursewares, statMapping)
            // getItem returns null for an out-of-range position, and let skips that click.
            adapter.setOnItemClickListener { _, _, position ->
                adapter.getItem(position)?.let { openCourseware(it, schoolbook) }
            }
            recyclerView.adapter = adapter
        }
    }

    /**
     * Opens the courseware's study screen by its kind, with the courseware and the schoolbook in a
     * bucket. The screens check the subscription themselves.
     */
    private fun openCourseware(courseware: Courseware2, schoolbook: Schoolbook) {
        // The kinds are tested in this order, so a courseware flagged as more than one kind opens
        // the first match.
        val target = when {
            courseware.isListenText -> ListenTextActivity::class.java
            courseware.isReference -> ReferenceActivity::class.java
            courseware.isRepeatText -> RepeatTextActivity::class.java
            else -> null
        }
        if (target == null) {
            userBaseActivity.showMessage("暂不支持此类型自学")
            return
        }
        // The courseware and schoolbook go into a fresh bucket. createIntent builds the intent's
        // extras from bucket.toPairs().
        val bucket = userBaseActivity.bucketManager.create()
        bucket.put("courseware", courseware)
        bucket.put("schoolbook", schoolbook)
        val intent: Intent = AnkoInternals.createIntent(userBaseActivity, target, bucket.toPairs())
        startActivity(intent)
    }
}

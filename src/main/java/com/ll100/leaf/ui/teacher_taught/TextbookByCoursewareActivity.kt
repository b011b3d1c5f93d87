/*
 * Shows a textbook's coursewares as one scrolling list, each paired with the homework already
 * published from it for the current class. On load, the refresh spinner starts and onRefresh sends
 * the courseware and homework requests together. Once both answer, their results replace the two
 * list fields and renderCoursewares builds a fresh adapter from them. Tapping a row passes its
 * courseware and matching homeworks to openCourseware, and the scroll position decides whether
 * pull-to-refresh is allowed.
 */
package com.ll100.leaf.ui.teacher_taught

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.client.HomeworkList
import com.ll100.leaf.client.TeacherCoursewaresQuery
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.chad.library.adapter.base.BaseQuickAdapter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import kotterknife.bindView

@com.ll100.common.layout.ActivityLayout(R.layout.activity_teacher_study_courseware)
class TextbookByCoursewareActivity : StudyTextbookFragment(), SwipeRefreshLayout.OnRefreshListener {

    val recyclerView: RecyclerView by bindView(R.id.study_textbooks_list_recycle)
    val dividerView: View by bindView(R.id.divider_view)

    var coursewares: ArrayList<Courseware2> = arrayListOf()
    var homeworks: ArrayList<Courseware> = arrayListOf()

    fun renderCoursewares() {
        val coursewareIds = coursewares.map { it.id }
        // Keeps only homeworks whose coursewareId matches a loaded courseware, then groups them by
        // that id. For example, coursewares 1 and 2 with homeworks on 2, 2 and 5 give {2: [two
        // homeworks]}, and the homework on 5 is dropped.
        val availableHomeworks = homeworks.filter { coursewareIds.contains(it.coursewareId) }
        val homeworkMapping = availableHomeworks.groupBy { it.coursewareId }

        val adapter = StudyTestCoursewareListAdapter(coursewares, homeworkMapping, this)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is false only when the list is at its top, so
                // pull-to-refresh works only from there.
                val canScrollVertically = recyclerView.canScrollVertically(-1)
                swipeRefreshLayout.isEnabled = !canScrollVertically
            }
        })

        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // The position indexes straight into coursewares because the adapter was built
                // from this same list.
                val courseware = coursewares[position]
                // A courseware with no published homework opens with an empty list rather than
                // null.
                val availableHomeworks = homeworkMapping[courseware.id] ?: arrayListOf()
                this@TextbookByCoursewareActivity.openCourseware(textbook, courseware, schoolbook, availableHomeworks)
            }
        })

        textbookHeaderView.setCoursewareCount(coursewares.size)
    }

    fun requestCoursewares(): Observable<ArrayList<Courseware2>> {
        val query = TeacherCoursewaresQuery()
        query.initRequest()
        query.setTextbookId(textbook.id)
        query.setLimit(400)

        return executeRequest(query)
    }

    fun requestPublishedHomeworks(): Observable<ArrayList<Courseware>> {
        val request = HomeworkList()
        request.fetch()
        request.setClazzId(clazz.id)
        request.setTextbookId(textbook.id)
        request.setLimit(400)

        return executeRequest(request)
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        this@TextbookByCoursewareActivity.setStatusBarColor(ContextCompat.getColor(this@TextbookByCoursewareActivity, R.color.default_background_color))
        this.updateBottomPadding(recyclerView)

        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting puts the first load on the view's message queue, so the spinner and the requests
        // start after this setup finishes.
        swipeRefreshLayout.post(object : Runnable {
            override fun run() {
                swipeRefreshLayout.isRefreshing = true
                onRefresh()
            }
        })


        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val canScrollVertically = recyclerView.canScrollVertically(-1)
                swipeRefreshLayout.isEnabled = !canScrollVertically
                // The divider appears once the list is scrolled away from its top and hides again
                // at the top.
                dividerView.visibility = if (canScrollVertically) View.VISIBLE else View.INVISIBLE
            }
        })
    }

    override fun onRefresh() {
        // zip waits for both requests and emits once with both results. If either request fails,
        // the zipper never runs, the fields keep their previous contents and the error goes to
        // alertError.
        Observable
            .zip(requestCoursewares(), requestPublishedHomeworks(), BiFunction<ArrayList<Courseware2>, ArrayList<Courseware>, String> { loadedCoursewares, loadedHomeworks ->
                coursewares = loadedCoursewares
                homeworks = loadedHomeworks
                "OK"
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(Action { swipeRefreshLayout.isRefreshing = false })
            .subscribe(Consumer {

                // observeOn above makes this run on the main thread, and the zipped value itself
                // is ignored.
                renderCoursewares()
            }, Consumer { e ->
                alertError(e)
            })
    }
}

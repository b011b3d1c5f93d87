/*
 * Fetches the textbook's coursewares and the class's homeworks together, pairs them, and builds a
 * PublishUnitAdapter over both on the main thread. The selection is the inherited
 * choseCoursewares: the adapter's callback replaces it and refreshes the summary, and onAction
 * then rebinds the rows so the check marks follow. Each refresh builds a new adapter from fresh
 * data. Leaving with back returns whatever is selected at that moment.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.HomeworkList
import com.ll100.leaf.client.TeacherCoursewaresQuery
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction

/**
 * A textbook looked up by courseware: all its coursewares in one list to tick, with the ones
 * already assigned to the class marked. Back hands the selection to
 * PublishCoursewareContainerActivity.
 */
@ActivityLayout(R.layout.activity_publish_unit)
class PublishTextbookCoursewareListActivity : TextbookWorkoutActivity(), SwipeRefreshLayout.OnRefreshListener, ActionListener {

    /**
     * Read from the "isExamMode" extra, false when absent; it limits the query to test papers and
     * makes the adapter replace rather than add.
     */
    private var examMode = false

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setToolbarTitle("选择课件")
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        // Must be set before the posted onRefresh runs, since the query and the adapter both read
        // it; the post runs after loadData returns, so this order holds.
        examMode = intent.getBooleanExtra("isExamMode", false)

        recycleContainerView.visibility = View.VISIBLE
        containerLayout.visibility = View.GONE
        swipeRefreshLayout.setOnRefreshListener(this)
        // Posting waits until the view is attached so the spinner can show; onRefresh is called by
        // hand because setting isRefreshing in code does not call the refresh listener.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
        // The summary shows any selection already held while the list is still loading.
        showSelectedSummary(choseCoursewares)
    }

    /**
     * The adapter calls this after each tick; rebinding every row redraws the check marks, which
     * are read from choseCoursewares at bind time.
     */
    override fun onAction() {
        recycler.adapter?.notifyDataSetChanged()
    }

    override fun onRefresh() {
        // zip emits only when both requests have emitted, so one failed request shows alertError
        // and no list; doFinally stops the spinner on success and on failure alike.
        Observable.zip(requestCoursewares(), requestHomeworks(),
            BiFunction<ArrayList<Courseware2>, ArrayList<Courseware>, Pair<List<Courseware2>, List<Courseware>>> { coursewares, homeworks ->
                coursewares to homeworks
            })
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { swipeRefreshLayout.isRefreshing = false }
            .subscribe({ (coursewares, homeworks) ->
                recycler.adapter = PublishUnitAdapter(schoolbook, textbook, coursewares, homeworks, this, {
                    // The adapter hands a freshly built list each time; storing it here is what
                    // later binds read back.
                    choseCoursewares = it
                    showSelectedSummary(it)
                }, examMode, this)
            }, { alertError(it) })
    }

    /**
     * The textbook's coursewares under the current filter, asking for at most 400.
     */
    private fun requestCoursewares(): Observable<ArrayList<Courseware2>> {
        val query = TeacherCoursewaresQuery()
        query.initRequest()
        query.setFilter(filter)
        query.setTextbookId(textbook.id)
        // An exam is a test paper.
        if (examMode) {
            query.setType("TestPaper")
        }
        query.setLimit(400)
        return executeRequest(query)
    }

    /**
     * Homeworks of this class for the same textbook and filter; the adapter marks a row as used
     * when a homework's coursewareId equals the courseware id.
     */
    private fun requestHomeworks(): Observable<ArrayList<Courseware>> {
        val query = HomeworkList()
        query.fetch()
        query.setClazzId(clazz.id)
        query.setFilter(filter)
        query.setTextbookId(textbook.id)
        query.setLimit(400)
        return executeRequest(query)
    }

    /**
     * Back acts as confirm: the selection is returned under "choseCoursewares" with
     * PublishCoursewareContainerActivity.resultCode, and setResult has to come before
     * super.onBackPressed finishes the activity.
     */
    override fun onBackPressed() {
        val data = Intent()
        data.putExtra("choseCoursewares", choseCoursewares)
        setResult(PublishCoursewareContainerActivity.resultCode, data)
        super.onBackPressed()
    }
}

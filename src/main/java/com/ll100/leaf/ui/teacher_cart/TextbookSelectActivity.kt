/*
 * Lets a teacher pick one courseware from the textbooks of a given schoolbook and returns that
 * choice to the caller. On refresh it fetches the textbooks, then the coursewares for those
 * textbooks, and builds a three-level tree of grade groups, textbooks and coursewares in a list
 * shared with the adapter. The courseware passed in by the caller starts out selected. The confirm
 * action returns the selected courseware together with the schoolbook.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.TeacherCoursewaresQuery
import com.ll100.leaf.client.TeacherTextbookSearchRequest
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import com.ll100.common.layout.ActivityLayout
import kotterknife.bindView
import java.io.Serializable
import java.util.LinkedList

@ActivityLayout(R.layout.layout_courseware_selected)
class TextbookSelectActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {
    val swipeRefreshLayout by bindView<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
    val recyclerView by bindView<RecyclerView>(R.id.recyclerview)

    lateinit var schoolbook: Schoolbook
    var courseware: Courseware2? = null
    lateinit var adapter: CoursewareSelectAdapter
    var textbooks: List<Textbook> = ArrayList()
    var coursewares: List<Courseware2> = ArrayList()
    /**
     * The adapter holds this same list, so `rebuildItems` changes it in place rather than
     * replacing it.
     */
    private var items = LinkedList<SelectableItem>()

    companion object {
        // Passed to `setResult` when the user confirms.
        val resultCode = 105
    }

    /**
     * Textbooks are grouped by `teacherGrouping`, and a null grouping falls into a fixed fallback
     * label. For example, textbooks with groupings "A", null and "A" give two groups, "A" holding
     * two textbooks and the fallback holding one. Each courseware goes under the textbook whose id
     * matches its `textbookId`, and it is marked selected when its id matches the incoming
     * courseware.
     */
    private fun rebuildItems() {
        items.clear()
        textbooks.groupBy { it.teacherGrouping ?: "其他" }.forEach { (grade, textbooks) ->
            val groupItem = TextbookGroupItem(Pair(grade, textbooks), false)
            textbooks.forEach { textbook ->
                val subItem = SubTextbookItem(textbook, false)
                coursewares.forEach { courseware ->
                    if (courseware.textbookId == textbook.id) {
                        val selected = this.courseware?.id == courseware.id
                        subItem.addSubItem(CoursewareItem(courseware, selected))
                    }
                }

                groupItem.addSubItem(subItem)
            }

            items.add(groupItem)
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Returns the first selected courseware entry in the adapter's flat data, or null when none is
     * selected.
     */
    private fun findSelectedCourseware(data: List<SelectableItem>): Courseware2? {
        return data.filter { it.itemType == CoursewareItem.itemType() }.firstOrNull { it.isSelected }?.let {  (it as? CoursewareItem)?.courseware }
    }

    /**
     * Reads the `textbooks` field, so it has to run after that field is filled; results are capped
     * at 400.
     */
    fun fetchCoursewares(): Observable<List<Courseware2>> {
        val request = TeacherCoursewaresQuery().apply {
            initRequest()
            setTextbookIds(textbooks)
            setLimit(400)
        }
        return executeRequest(request)
    }

    fun fetchTextbooks(): Observable<ArrayList<Textbook>> {
        val request = TeacherTextbookSearchRequest().apply {
            configureRequest()
            setSchoolbookId(schoolbook.id)
        }
        return executeRequest(request)
    }

    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)

        setToolbarTitle("辅导书")


        // The schoolbook extra is required and the hard cast throws without it; the courseware
        // extra may be absent.
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        courseware = intent.getSerializableExtra("courseware") as? Courseware2

        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter = CoursewareSelectAdapter(items)
        recyclerView.adapter = adapter
        swipeRefreshLayout.setOnRefreshListener(this)
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }

        setMenuAction("确认") {
            val intent = Intent()
            // The result may carry a null courseware when nothing is selected.
            courseware = findSelectedCourseware(adapter.data)
            intent.putExtra("courseware", courseware as? Serializable)
            intent.putExtra("schoolbook", schoolbook as Serializable)
            setResult(resultCode, intent)
            finish()
        }
    }

    override fun onRefresh() {
        fetchTextbooks()
            .flatMap {
                // Stored before `fetchCoursewares` runs, because that request is built from this
                // field.
                textbooks = it
                fetchCoursewares()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { swipeRefreshLayout.isRefreshing = false }
            .subscribe(
                {
                    coursewares = it
                    rebuildItems()
                },
                { alertError(it) }
            )
    }
}

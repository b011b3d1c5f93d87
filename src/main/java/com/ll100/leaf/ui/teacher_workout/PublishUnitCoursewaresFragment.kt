package com.ll100.leaf.ui.teacher_workout

import android.view.View
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.model.UnitModule
import com.ll100.leaf.ui.common.BaseFragment
import kotterknife.bindView

/**
 * One unit module's page in PublishTextbookUnitTextActivity: its units with their coursewares to
 * tick and preview. The selection lives on the host, so the page redraws whenever it is shown.
 */
@ActivityLayout(R.layout.fragment_publish_unit_recyle)
class PublishUnitCoursewaresFragment : BaseFragment() {

    val recycler: RecyclerView by bindView(R.id.swipe_recycler)
    val dividerView: View by bindView(R.id.divider_view)

    override fun onShow() {
        recycler.adapter?.notifyDataSetChanged()
        super.onShow()
    }

    @Suppress("UNCHECKED_CAST")
    override fun setupViews() {
        super.setupViews()
        val arguments = requireArguments()
        val unitModule = arguments.getSerializable("unitModule") as UnitModule
        val host = activity as TextbookWorkoutActivity

        recycler.layoutManager = LinearLayoutManager(userBaseActivity)
        recycler.adapter = PublishCoursewareAdapter(
            unitModule.units,
            arguments.getSerializable("schoolbook") as Schoolbook,
            arguments.getSerializable("textbook") as Textbook,
            coursewaresMapping = arguments.getSerializable("coursewaresMapping") as Map<Long, List<Courseware2>>,
            homeworkList = arguments.getSerializable("homeworks") as List<Courseware>,
            choseCoursewares = host.choseCoursewares,
            activity = host,
            isExamMode = arguments.getBoolean("isExamMode"),
            updateSummary = {
                host.choseCoursewares = it
                host.showSelectedSummary(it)
            }
        )
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val canTop = recyclerView.canScrollVertically(-1)
                host.swipeRefreshLayout.isEnabled = !canTop
                dividerView.visibility = if (canTop) View.VISIBLE else View.INVISIBLE
            }
        })
    }

    companion object {
        fun newInstance(unitModule: UnitModule, schoolbook: Schoolbook, textbook: Textbook, homeworks: List<Courseware>,
                        choseCoursewares: ArrayList<CoursewareSelection>, coursewaresMapping: Map<Long, List<Courseware2>>,
                        isExamMode: Boolean): PublishUnitCoursewaresFragment {
            val fragment = PublishUnitCoursewaresFragment()
            fragment.arguments = bundleOf(
                "unitModule" to unitModule,
                "schoolbook" to schoolbook,
                "textbook" to textbook,
                "homeworks" to ArrayList(homeworks),
                "choseCoursewares" to choseCoursewares,
                "coursewaresMapping" to HashMap(coursewaresMapping),
                "isExamMode" to isExamMode
            )
            return fragment
        }
    }
}

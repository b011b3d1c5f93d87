/*
 * Built through newInstance, which puts the module, books, homeworks, selection and courseware map
 * into the arguments. setupViews reads them back and builds a CoursewareUnitAdapter over this
 * module's units only. Picks reach the host through the adapter's callback, which replaces the
 * host's choseCoursewares and its summary. onAction rebinds the rows, and onShow calls it, so a
 * page shows picks made on other pages. Scrolling turns the host's pull-to-refresh on or off and
 * shows or hides the top divider.
 */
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
 * One unit module's page in PublishTextbookUnitActivity and PublishTextbookUnitTextActivity: its
 * units with their coursewares to tick and preview.
 * The selection lives on the host (a TextbookWorkoutActivity), so the page redraws whenever it is
 * shown and after each pick.
 */
@ActivityLayout(R.layout.fragment_publish_unit_recyle)
class TextbookUnitFragment : BaseFragment(), ActionListener {

    val recycler: RecyclerView by bindView(R.id.swipe_recycler)
    val dividerView: View by bindView(R.id.divider_view)

    /**
     * Rebinding is enough because rows read the selection from the host at bind time.
     */
    override fun onAction() {
        recycler.adapter?.notifyDataSetChanged()
    }

    /**
     * Picks made on another page change the host's selection while this page is hidden, so it
     * redraws whenever it is shown again.
     */
    override fun onShow() {
        onAction()
        super.onShow()
    }

    /**
     * The List and Map casts cannot be checked at runtime; they hold because newInstance stores an
     * ArrayList and a HashMap under these keys.
     */
    @Suppress("UNCHECKED_CAST")
    override fun setupViews() {
        super.setupViews()
        val arguments = requireArguments()
        val unitModule = arguments.getSerializable("unitModule") as UnitModule
        val schoolbook = arguments.getSerializable("schoolbook") as Schoolbook
        val textbook = arguments.getSerializable("textbook") as Textbook
        val homeworks = arguments.getSerializable("homeworks") as List<Courseware>
        val coursewaresMapping = arguments.getSerializable("coursewaresMapping") as Map<Long, List<Courseware2>>
        val examMode = arguments.getBoolean("isExamMode")
        // The cast throws if the fragment is hosted by anything other than a
        // TextbookWorkoutActivity.
        val host = activity as TextbookWorkoutActivity

        recycler.layoutManager = LinearLayoutManager(userBaseActivity)
        // Only this module's units; a unit without coursewares is left out by the adapter.
        recycler.adapter = CoursewareUnitAdapter(host, unitModule.units, schoolbook, textbook,
            coursewaresMapping.filterKeys { id -> unitModule.units.any { it.id == id } }, emptyList(),
            homeworks, host.choseCoursewares, examMode, this) {
            host.choseCoursewares = it
            host.showSelectedSummary(it)
        }
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is false only at the top. Refresh is on only there, so a
                // pull down inside the list scrolls it instead of refreshing, and the divider
                // shows while content is scrolled under the top edge.
                val canTop = recyclerView.canScrollVertically(-1)
                host.swipeRefreshLayout.isEnabled = !canTop
                dividerView.visibility = if (canTop) View.VISIBLE else View.INVISIBLE
            }
        })
    }

    companion object factory {
        fun newInstance(unitModule: UnitModule, schoolbook: Schoolbook, textbook: Textbook, homeworks: List<Courseware>,
                        choseCoursewares: ArrayList<CoursewareSelection>, coursewaresMapping: Map<Long, List<Courseware2>>,
                        isExamMode: Boolean): TextbookUnitFragment {
            val fragment = TextbookUnitFragment()
            // Copied into ArrayList and HashMap because bundleOf accepts only types a Bundle can
            // hold, and a plain List or Map is not one of them.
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

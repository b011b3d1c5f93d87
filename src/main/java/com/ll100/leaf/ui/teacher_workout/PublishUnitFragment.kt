/*
 * Lists a textbook's units for publishing homework, using a PublishUnitAdapter built from the
 * fragment arguments. newInstance packs the schoolbook, textbook, coursewares and current
 * selection into the arguments. The publishable flag is set directly on the instance instead. The
 * host activity must be a TextbookWorkoutActivity. The adapter's selection callback writes the new
 * selection back to that host. The host's swipe-to-refresh and the divider follow the list's
 * scroll position.
 */
package com.ll100.leaf.ui.teacher_workout

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.view.View
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseFragment
import kotterknife.bindView
import java.io.Serializable
import java.util.ArrayList
import com.ll100.common.layout.ActivityLayout

@ActivityLayout(value = R.layout.fragment_publish_unit_recyle)
class PublishUnitFragment : BaseFragment(), ActionListener {
    lateinit var schoolbook: Schoolbook
    lateinit var textbook: Textbook

    /**
     * Defaults to false and is set by newInstance. Because it is not in the arguments, it is read
     * only once, when setupViews builds the adapter.
     */
    private var isPublishable : Boolean = false

    val recycler: RecyclerView by bindView(R.id.swipe_recycler)
    val dividerView: View by bindView(R.id.divider_view)

    fun setPublishable(publishable: Boolean) {
        this.isPublishable = publishable
    }

    /**
     * The fragment passes itself to the adapter as the ActionListener, so adapter actions redraw
     * the whole list.
     */
    override fun onAction() {
        recycler.adapter?.notifyDataSetChanged()
    }

    /**
     * Refreshes the rows before the base class handles showing the fragment.
     */
    override fun onShow() {
        onAction()
        super.onShow()
    }

    private var homeworks = mutableListOf<Courseware>()
    private var coursewares = mutableListOf<Courseware2>()
    private var choseCoursewares = ArrayList<CoursewareSelection>()

    override fun setupViews() {
        super.setupViews()
        // Throws if the fragment was not created with arguments, as newInstance does.
        val arguments = arguments!!
        schoolbook = arguments.getSerializable("schoolbook") as Schoolbook
        textbook = arguments.getSerializable("textbook") as Textbook
        homeworks.clear()
        // A missing or mistyped entry falls back to an empty list, leaving the list empty rather
        // than crashing.
        homeworks.addAll(arguments.getSerializable("homeworks") as? List<Courseware> ?: emptyList())

        choseCoursewares.clear()
        choseCoursewares.addAll(arguments.getSerializable("choseCoursewares") as? List<CoursewareSelection>
            ?: ArrayList<CoursewareSelection>())

        coursewares.clear()
        coursewares.addAll(arguments.getSerializable("coursewares") as? List<Courseware2> ?: emptyList<Courseware2>())

        // Throws ClassCastException under any other host activity.
        val host = activity as TextbookWorkoutActivity

        recycler.adapter =
            PublishUnitAdapter(schoolbook, textbook, coursewares, homeworks, host, {
                host.choseCoursewares = it
                host.showSelectedSummary(host.choseCoursewares)
            }, this.isPublishable, this)

        recycler.layoutManager = LinearLayoutManager(userBaseActivity)
        recycler.adapter!!.notifyDataSetChanged()
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // canScrollVertically(-1) is true when the list is not at its top. Pull-to-refresh
                // is allowed only at the top, and the divider shows only when scrolled down.
                val canTop = recyclerView.canScrollVertically(-1)
                host.swipeRefreshLayout.isEnabled = !canTop

                dividerView.visibility = if (canTop) View.VISIBLE else View.INVISIBLE
            }
        })
    }

    companion object FragmentFactory {

        fun newInstance(schoolbook: Schoolbook, textbook: Textbook, homeworks: List<Courseware>, choseCoursewares: ArrayList<CoursewareSelection>, coursewares: List<Courseware2>, isPublishable: Boolean): PublishUnitFragment {
            val fragment = PublishUnitFragment()
            val args = bundleOf(
                "schoolbook" to schoolbook,
                "textbook" to textbook,
                "homeworks" to (homeworks as Serializable),
                "choseCoursewares" to choseCoursewares,
                "coursewares" to (coursewares as Serializable)
            )

            fragment.arguments = args
            // Set after the bundle is built because the flag is not stored in the arguments.
            fragment.setPublishable(isPublishable)

            return fragment
        }

    }
}

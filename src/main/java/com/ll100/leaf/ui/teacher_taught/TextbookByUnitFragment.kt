package com.ll100.leaf.ui.teacher_taught

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_speak.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.UnitModule
import com.ll100.leaf.ui.common.BaseFragment

import java.io.Serializable

@g.m.a.a(R.layout.fragment_study_unit_module)
class TextbookByUnitFragment : BaseFragment() {
	val recyclerView by i.a.g<RecyclerView>(this, R.id.list)

	private var coursewaresMapping = HashMap<Long, ArrayList<Courseware>>()
	private var homeworkMapping = HashMap<Long, List<Courseware>>()
	lateinit var unitModule: UnitModule
	lateinit var onItemClick: (Courseware) -> Unit

	override fun initView() {
		recyclerView.layoutManager = LinearLayoutManager(activity)
		// This cast throws outside TextbookByUnitActivity, and the listener needs that activity's
		// swipeRefreshLayout and dividerView.
		val activity = activity as TextbookByUnitActivity
		recyclerView.addOnScrollListener(TextbookByUnitScrollListener(activity))

		unitModule = arguments!!.getSerializable("unitModule") as UnitModule
		// These casts need the maps given to newInstance to be HashMaps. Here each id maps to a
		// list of homeworks.
		coursewaresMapping = arguments!!.getSerializable("coursewaresMapping") as HashMap<Long, ArrayList<Courseware>>
		homeworkMapping = arguments!!.getSerializable("homeworkMapping") as HashMap<Long, List<Courseware>>

		// 可以开始渲染了
		h.a.i.R("OK")
			.T(h.a.r.c.a.a())
			.j0(h.a.t.d<String> { _ ->
				val units = unitModule.units
				val adapter = CoursewareUnitGroupAdapter.UnitAdapterFactory.create(units, coursewaresMapping, homeworkMapping, { courseware, unit ->
					onItemClick(courseware)
				}, baseActivity)
				recyclerView.adapter = adapter
				adapter.notifyDataSetChanged()
			}, h.a.t.d<Throwable> { throwable ->
				baseActivity.alertError(throwable)
			})

	}

	/**
	 * Swipe-to-refresh is enabled only while the list cannot scroll further up. The divider shows
	 * once scrolled and is INVISIBLE otherwise, so it keeps its space.
	 */
	internal class TextbookByUnitScrollListener(private val activity: TextbookByUnitActivity) : RecyclerView.OnScrollListener() {

		override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
			val show = recyclerView.canScrollVertically(-1)
			activity.swipeRefreshLayout.isEnabled = !show
			activity.dividerView.visibility = if (show) View.VISIBLE else View.INVISIBLE
		}
	}

	companion object {

		/**
		 * Both maps are cast to Serializable, so a map that is not throws ClassCastException.
		 * onItemClick is held on the instance, not in arguments.
		 */
		fun newInstance(unitModule: UnitModule, coursewaresMapping: Map<Long, ArrayList<Courseware>>, homeworkMapping: Map<Long, List<Courseware>>, onItemClick: (Courseware) -> Unit): TextbookByUnitFragment {

			val fragment = TextbookByUnitFragment()
			fragment.arguments = org.jetbrains.anko.a.a(
				"unitModule" to unitModule,
				"coursewaresMapping" to coursewaresMapping as Serializable,
				"homeworkMapping" to homeworkMapping as Serializable)

			fragment.onItemClick = onItemClick
			return fragment
		}
	}

}

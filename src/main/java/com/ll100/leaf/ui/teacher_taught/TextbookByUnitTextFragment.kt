package com.ll100.leaf.ui.teacher_taught

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_speak.R
import com.ll100.leaf.base.FragmentArgsBuilder
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.UnitModule
import com.ll100.leaf.model.Unit2
import com.ll100.leaf.ui.common.BaseFragment

@g.m.a.a(R.layout.fragment_study_unit_module)
class TextbookByUnitTextFragment : BaseFragment() {
	val recyclerView by i.a.g<RecyclerView>(this, R.id.list)

	var coursewaresMapping = HashMap<Long, ArrayList<Courseware>>()
	var homeworkMapping = HashMap<Long, Courseware>()

	var filterUnitTexts: List<Unit2> = ArrayList<Unit2>()
	lateinit var unitModule: UnitModule
	lateinit var onItemClick: (Unit2) -> Unit

	override fun initView() {
		recyclerView.layoutManager = LinearLayoutManager(activity)
		// This cast throws outside TextbookByUnitTextActivity, whose swipeRefreshLayout and
		// dividerView the listener changes.
		val activity = activity as TextbookByUnitTextActivity
		recyclerView.addOnScrollListener(TextbookByUnitTextScrollListener(activity))

		// These values come from bucket, not arguments. Here homeworkMapping maps each id to one
		// Homework, not a list.
		unitModule = bucket.get("unitModule") as UnitModule
		filterUnitTexts = bucket.getObject("filterUnitTexts") as List<Unit2>
		coursewaresMapping = bucket.getObject("coursewaresMapping") as HashMap<Long, ArrayList<Courseware>>
		homeworkMapping = bucket.getObject("homeworkMapping") as HashMap<Long, Courseware>

		// 可以开始渲染了
		h.a.i.R("OK")
			.T(h.a.r.c.a.a())
			.j0(h.a.t.d<String> { _ ->
				val units = unitModule.units
				// The callback comes second here and its second argument is ignored.
				val adapter = UnitGroupAdapter.UnitTextAdapterFactory.create(units, { unitText, _ -> onItemClick(unitText) }, filterUnitTexts, coursewaresMapping, homeworkMapping, baseActivity)


				recyclerView.adapter = adapter
				recyclerView.layoutManager = LinearLayoutManager(baseActivity)
				adapter.notifyDataSetChanged()
			}, h.a.t.d<Throwable> { throwable ->
				baseActivity.alertError(throwable)
			})

	}

	/**
	 * This follows the same rule as TextbookByUnitFragment, but a hidden divider is GONE and gives
	 * up its space.
	 */
	internal class TextbookByUnitTextScrollListener(private val activity: TextbookByUnitTextActivity) : RecyclerView.OnScrollListener() {

		override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
			val show = recyclerView.canScrollVertically(-1)
			activity.swipeRefreshLayout.isEnabled = !show
			activity.dividerView.visibility = if (show) View.VISIBLE else View.GONE
		}
	}

	companion object {

		/**
		 * Arguments come whole from layer. onItemClick is held on the instance, not in arguments.
		 */
		fun newInstance(layer: FragmentArgsBuilder, onItemClick: (Unit2) -> Unit): TextbookByUnitTextFragment {

			val fragment = TextbookByUnitTextFragment()
			fragment.arguments = org.jetbrains.anko.a.a(*layer.toArguments())

			fragment.onItemClick = onItemClick
			return fragment
		}
	}

}

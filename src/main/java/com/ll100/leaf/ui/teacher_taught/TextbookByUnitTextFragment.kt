/*
 * Shows one unit module's texts as a list grouped by unit and passes a tapped text to a callback.
 * Its inputs come from an ExtrasBuilder that newInstance assigns directly, not from fragment
 * arguments. setupViews reads the module, a text filter and two mappings from it, then renders the
 * adapter. A scroll listener keeps the host's pull-to-refresh and divider in step with the list's
 * scroll position.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_speak.R
import com.ll100.leaf.base.ExtrasBuilder
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.UnitModule
import com.ll100.leaf.model.UnitText
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView

@com.ll100.common.layout.ActivityLayout(R.layout.fragment_study_unit_module)
class TextbookByUnitTextFragment : BaseFragment() {
	val recyclerView by bindView<RecyclerView>(R.id.list)
	lateinit var bucket: ExtrasBuilder

	var coursewaresMapping = HashMap<Long, ArrayList<Courseware2>>()
	/**
	 * Each key maps to a single Courseware here, not to a list.
	 */
	var homeworkMapping = HashMap<Long, Courseware>()

	var filterUnitTexts: List<UnitText> = ArrayList<UnitText>()
	lateinit var unitModule: UnitModule
	lateinit var onItemClick: (UnitText) -> Unit

	override fun setupViews() {
		recyclerView.layoutManager = LinearLayoutManager(activity)
		// The host must be a TextbookByUnitTextActivity, or this cast throws.
		val activity = activity as TextbookByUnitTextActivity
		recyclerView.addOnScrollListener(TextbookByUnitTextScrollListener(activity))

		// The bucket is lateinit and is set only in newInstance, so a fragment built any other way
		// throws here.
		unitModule = bucket.get("unitModule") as UnitModule
		filterUnitTexts = bucket.get("filterUnitTexts") as List<UnitText>
		coursewaresMapping = bucket.get("coursewaresMapping") as HashMap<Long, ArrayList<Courseware2>>
		homeworkMapping = bucket.get("homeworkMapping") as HashMap<Long, Courseware>

		// 可以开始渲染了
		Observable.just("OK")
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(Consumer<String> { _ ->
				val units = unitModule.units
				val adapter = UnitGroupAdapter.create(units.toMutableList(), { unitText, _ -> onItemClick(unitText) }, filterUnitTexts, coursewaresMapping, homeworkMapping, userBaseActivity)


				recyclerView.adapter = adapter
				// This replaces the layout manager set at the start of setupViews with one built
				// on userBaseActivity.
				recyclerView.layoutManager = LinearLayoutManager(userBaseActivity)
				adapter.notifyDataSetChanged()
			}, Consumer<Throwable> { throwable ->
				userBaseActivity.alertError(throwable)
			})

	}

	internal class TextbookByUnitTextScrollListener(private val activity: TextbookByUnitTextActivity) : RecyclerView.OnScrollListener() {

		override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
			val show = recyclerView.canScrollVertically(-1)
			activity.swipeRefreshLayout.isEnabled = !show
			// GONE takes the divider out of layout when the list is at its top, so it takes up no
			// space there.
			activity.dividerView.visibility = if (show) View.VISIBLE else View.GONE
		}
	}

	companion object {

		fun newInstance(layer: ExtrasBuilder, onItemClick: (UnitText) -> Unit): TextbookByUnitTextFragment {

			val fragment = TextbookByUnitTextFragment()
			fragment.bucket = layer


			fragment.onItemClick = onItemClick
			return fragment
		}
	}

}

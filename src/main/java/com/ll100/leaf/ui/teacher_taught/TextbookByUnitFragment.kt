/*
 * Shows one unit module's coursewares as a list grouped by unit and passes a tapped courseware to
 * a callback. newInstance puts the module and both mappings into the serialized arguments and sets
 * the callback as a field. setupViews reads the arguments back and renders the adapter. A scroll
 * listener keeps the host activity's pull-to-refresh and divider in step with the list's scroll
 * position.
 */
package com.ll100.leaf.ui.teacher_taught

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_speak.R
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.UnitModule
import com.ll100.leaf.ui.common.BaseFragment
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView

import java.io.Serializable

@com.ll100.common.layout.ActivityLayout(R.layout.fragment_study_unit_module)
class TextbookByUnitFragment : BaseFragment() {
	val recyclerView by bindView<RecyclerView>(R.id.list)

	private var coursewaresMapping = HashMap<Long, ArrayList<Courseware2>>()
	private var homeworkMapping = HashMap<Long, List<Courseware>>()
	lateinit var unitModule: UnitModule
	lateinit var onItemClick: (Courseware2) -> Unit

	override fun setupViews() {
		recyclerView.layoutManager = LinearLayoutManager(activity)
		// The host must be a TextbookByUnitActivity, or this cast throws.
		val activity = activity as TextbookByUnitActivity
		recyclerView.addOnScrollListener(TextbookByUnitScrollListener(activity))

		unitModule = arguments!!.getSerializable("unitModule") as UnitModule
		// These casts assume the arguments hold HashMaps, as newInstance's maps were stored.
		coursewaresMapping = arguments!!.getSerializable("coursewaresMapping") as HashMap<Long, ArrayList<Courseware2>>
		homeworkMapping = arguments!!.getSerializable("homeworkMapping") as HashMap<Long, List<Courseware>>

		// 可以开始渲染了
		Observable.just("OK")
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(Consumer<String> { _ ->
				val units = unitModule.units
				// The unit passed with each click is dropped; only the courseware reaches
				// onItemClick.
				val adapter = CoursewareUnitGroupAdapter.create(units, coursewaresMapping, homeworkMapping, { courseware, unit ->
					onItemClick(courseware)
				}, userBaseActivity)
				recyclerView.adapter = adapter
				adapter.notifyDataSetChanged()
			}, Consumer<Throwable> { throwable ->
				userBaseActivity.alertError(throwable)
			})

	}

	internal class TextbookByUnitScrollListener(private val activity: TextbookByUnitActivity) : RecyclerView.OnScrollListener() {

		override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
			// canScrollVertically(-1) is true once the list has moved off its top, so
			// pull-to-refresh is allowed only at the top, and the divider shows only while
			// scrolled down.
			val show = recyclerView.canScrollVertically(-1)
			activity.swipeRefreshLayout.isEnabled = !show
			activity.dividerView.visibility = if (show) View.VISIBLE else View.INVISIBLE
		}
	}

	companion object {

		fun newInstance(unitModule: UnitModule, coursewaresMapping: Map<Long, ArrayList<Courseware2>>, homeworkMapping: Map<Long, List<Courseware>>, onItemClick: (Courseware2) -> Unit): TextbookByUnitFragment {

			val fragment = TextbookByUnitFragment()
			fragment.arguments = org.jetbrains.anko.bundleOf(

				"unitModule" to unitModule,
				"coursewaresMapping" to coursewaresMapping as Serializable,
				"homeworkMapping" to homeworkMapping as Serializable)

			fragment.onItemClick = onItemClick
			return fragment
		}
	}

}

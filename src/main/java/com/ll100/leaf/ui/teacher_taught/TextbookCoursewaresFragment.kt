package com.ll100.leaf.ui.teacher_taught

import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.BaseFragment
import kotterknife.bindView
import java.io.Serializable

/**
 * One page of a textbook's coursewares (StudyTextbookFragment.newInstance), e.g. one grouping of
 * TextbookByGroupingActivity. Tapping a row hands its courseware to onItemClick, which the host
 * keeps on the instance, as the other pages of this package do.
 */
@ActivityLayout(R.layout.fragment_study_unit_module)
class TextbookCoursewaresFragment : BaseFragment() {
  val recyclerView by bindView<RecyclerView>(R.id.list)

  lateinit var onItemClick: (Courseware2) -> Unit

  override fun setupViews() {
    val coursewares = requireArguments().getSerializable("coursewares") as ArrayList<Courseware2>
    val homeworkMapping = requireArguments().getSerializable("homeworkMapping") as HashMap<Long, List<Courseware>>

    recyclerView.layoutManager = LinearLayoutManager(activity)
    val adapter = StudyTestCoursewareListAdapter(coursewares, homeworkMapping, userBaseActivity)
    adapter.setOnItemClickListener { _, _, position -> onItemClick(adapter.getItem(position)!!) }
    recyclerView.adapter = adapter

    // Pull-to-refresh of the host works only while this page is at its top.
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        (activity as? StudyTextbookFragment)?.swipeRefreshLayout?.isEnabled = !recyclerView.canScrollVertically(-1)
      }
    })
  }

  companion object {
    fun newInstance(schoolbook: Schoolbook, textbook: Textbook, coursewares: List<Courseware2>, homeworkMapping: Map<Long, List<Courseware>>, onItemClick: (Courseware2) -> Unit): TextbookCoursewaresFragment {
      val fragment = TextbookCoursewaresFragment()
      fragment.arguments = bundleOf(
        "schoolbook" to schoolbook,
        "textbook" to textbook,
        "coursewares" to ArrayList(coursewares),
        "homeworkMapping" to HashMap(homeworkMapping) as Serializable
      )
      fragment.onItemClick = onItemClick
      return fragment
    }
  }
}

/*
 * Lists upload tasks in a RecyclerView and redraws the whole list whenever an UploadStateEvent is
 * posted on the EventBus. The fragment registers in setupViews and unregisters in onDestroy.
 * newInstance stores the task list, and setupViews later hands that list to the adapter.
 */
package com.ll100.leaf.ui.common.testable

import androidx.recyclerview.widget.LinearLayoutManager
import com.ll100.common.layout.ActivityLayout
import androidx.recyclerview.widget.RecyclerView
import com.ll100.bang_speak.R
import com.ll100.leaf.ui.common.BaseFragment
import com.ll100.leaf.utils.EventBusRegistrar
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

@ActivityLayout(R.layout.fragment_upload)
class UploadFragment : BaseFragment() {
  /**
   * The adapter gets this list in setupViews, so assigning a new list afterwards does not reach
   * the adapter.
   */
  var uploadItems: List<UploadTask> = ArrayList()

  override fun onDestroy() {
    EventBus.getDefault().unregister(this)
    super.onDestroy()
  }

  @Subscribe
  fun onEventMainThread(event: UploadStateEvent) {
    // Any state change refreshes every row, not only the task that changed.
    recyclerView.adapter?.notifyDataSetChanged()
  }

  override fun setupViews() {
    EventBusRegistrar.register(this)
    super.setupViews()
    recyclerView.adapter = UploadTaskAdapter(uploadItems)
    recyclerView.layoutManager = LinearLayoutManager(context)
  }

  val recyclerView: RecyclerView by bindView(R.id.testable_upload_recycle)

  companion object {
    fun newInstance(uploadInputItems: List<UploadTask>): UploadFragment {
      return UploadFragment().apply {
        uploadItems = uploadInputItems
      }
    }
  }
}

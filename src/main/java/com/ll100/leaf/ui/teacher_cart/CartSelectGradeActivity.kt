/*
 * Lets the user pick a grade from a list loaded from the server, with an extra "all grades" entry
 * added at the top with an empty ID. Each refresh rebuilds the adapter and passes it the grade
 * from the intent as the current selection. Tapping a row returns RESULT_OK; the first row returns
 * no grade extra.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.GradesRequest
import com.ll100.leaf.model.Grade
import kotterknife.bindView
import io.reactivex.android.schedulers.AndroidSchedulers

@com.ll100.common.layout.ActivityLayout(R.layout.activity_cart_select_grade)
class CartSelectGradeActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {
  val recyclerView: RecyclerView by bindView(R.id.list)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)
  var selectedGrade: Grade? = null
    private set

  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)
    setToolbarTitle("选择年级")
    selectedGrade = intent.getSerializableExtra("grade") as? Grade
    swipeRefreshLayout.setOnRefreshListener(this)
    // The first refresh is posted so the spinner is set after the view has been laid out.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  override fun onRefresh() {
    val request = GradesRequest()
    request.prepare()
    executeRequest(request)
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally { swipeRefreshLayout.isRefreshing = false }
      .subscribe({ data ->
        data.add(0, Grade("", "全部年级"))
        // The grade from the intent is passed to the adapter as the current selection.
        val adapter = GradeAdapter(data, selectedGrade)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter.setOnItemClickListener { _, _, position ->
          val intent = Intent()
          // Position 0 is the added entry; it sends back no extra, so the caller receives no
          // grade.
          if (position != 0) {
            intent.putExtra("grade", data[position])
          }
          setResult(Activity.RESULT_OK, intent)
          finish()
        }
      }, { e -> alertError(e) })
  }
}

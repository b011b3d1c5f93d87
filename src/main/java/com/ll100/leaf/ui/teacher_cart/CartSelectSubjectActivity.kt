/*
 * Lets the user pick one subject for the cart. It fetches the teacher's teacherships, collapses
 * them to one entry per subject, and lists them next to the cart counts held in the session. The
 * tapped entry goes back to the caller as the activity result. The teachership the caller passed
 * in is handed to the adapter along with the list.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.os.Bundle
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.MyTeachershipInfosRequest
import com.ll100.leaf.model.Teachership
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import java.io.Serializable
import java.util.HashMap

@com.ll100.common.layout.ActivityLayout(R.layout.activity_cart_select_grade)
class CartSelectSubjectActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {
  lateinit var teachership: Teachership
  val recyclerView: RecyclerView by bindView(R.id.list)
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)

  @Throws(AccountInvalidException::class)
  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)
    setToolbarTitle("选择学科")
    setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))

    // A missing or differently typed "teachership" extra makes this cast throw.
    teachership = intent.getSerializableExtra("teachership") as Teachership
    swipeRefreshLayout.setOnRefreshListener(this)

    // Posted so the spinner is turned on and the first load starts once the view is laid out,
    // without waiting for a pull gesture.
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  override fun onRefresh() {
    // Cart counts are read once, when the refresh starts and before the request, so the adapter
    // shows the session value from that moment.
    val cartsCountMap = session.cartQuestionIds.get()
    executeRequest(MyTeachershipInfosRequest().apply { initRequest() })
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally { swipeRefreshLayout.isRefreshing = false }
        .subscribe({ teacherships ->
          // one entry per subject
          val unique = teacherships.distinctBy { t -> t.teachership.subjectId }
          // The adapter gets the deduplicated list, so click positions index into unique.
          // distinctBy keeps the first entry for each subjectId: for example, subject ids 3, 3, 5
          // become 3, 5.
          val adapter = CartSelectGradeAdapter(unique, teachership, cartsCountMap)
          recyclerView.adapter = adapter
          recyclerView.layoutManager = LinearLayoutManager(this)
          adapter.setOnItemClickListener { _, _, position ->

            val intent = Intent()
            // Returns the tapped entry under the same "teachership" key this screen reads as
            // input.
            intent.putExtra("teachership", unique[position] as Serializable)
            setResult(Activity.RESULT_OK, intent)
            finish()
          }
        }, { error -> this.alertError(error) })
  }
}

/*
 * Shows questions similar to one question from a schoolbook. The caller passes the question
 * detail, the schoolbook and a list of other question details as extras. Each refresh asks for
 * similar questions in that schoolbook, leaving out the other details' question ids. It then waits
 * for formula preparation and fills the list, showing an empty view when nothing comes back.
 */
package com.ll100.leaf.ui.teacher_cart

import android.os.Bundle
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.SimilarQuestionList
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.QuestionDetail
import com.ll100.leaf.model.Schoolbook
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

@com.ll100.common.layout.ActivityLayout(R.layout.activity_similar_cart)
class CartSimilarActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
  val recyclerView: RecyclerView by bindView(R.id.recyclerview)
  lateinit var questionBox: QuestionDetail
  lateinit var schoolbook: Schoolbook
  lateinit var question: Question
  /**
   * Question details whose ids are excluded from the similar results. It stays empty only until
   * loadData replaces it from the extras.
   */
  var otherQuestionBoxes: List<QuestionDetail> = arrayListOf()

  companion object {
    val requestCode = 121
  }

  @Throws(AccountInvalidException::class)
  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)

    setToolbarTitle("相似习题")

    // Non-null asserted, so starting this screen without any extras throws here.
    val bundle = intent.extras!!
    this.questionBox = bundle.getSerializable("questionBox") as QuestionDetail
    this.schoolbook = bundle.getSerializable("schoolbook") as Schoolbook
    this.otherQuestionBoxes = bundle.getSerializable("otherQuestionBoxes") as List<QuestionDetail>
    this.question = questionBox.question

    // Pads the list bottom by the system window inset so the last items stay clear of the
    // navigation bar. The same insets are passed on.
    window.decorView.setOnApplyWindowInsetsListener { _, insets ->
      recyclerView.setPadding(recyclerView.paddingLeft, recyclerView.paddingTop, recyclerView.paddingRight, insets.systemWindowInsetBottom)
      insets
    }

    recyclerView.layoutManager = LinearLayoutManager(this)
    swipeRefreshLayout.setOnRefreshListener(this)
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }
  }

  override fun onRefresh() {
    val questionApi = SimilarQuestionList()
    questionApi.fetch()
    questionApi.setQuestion(questionBox.question)
    questionApi.setSchoolbookId(schoolbook.id)
    // For example, other boxes holding question ids 10 and 12 send [10, 12].
    questionApi.setWithoutIds(otherQuestionBoxes.map { it.question.id })

    // map { data } drops whatever prepareFormulas emits. It only holds delivery until formula
    // preparation emits, so the adapter receives the original question list.
    executeRequest(questionApi)
        .flatMap { data -> store.prepareFormulas(data, bridge).map { data } }
        .observeOn(AndroidSchedulers.mainThread())
        .doFinally { swipeRefreshLayout.isRefreshing = false }
        .subscribe({ questions ->
          val adapter = SimilarQuestionAdapter(questions, this, question.id, schoolbook)
          // An empty result shows the similar_empty_view layout, inflated against the list's
          // parent without being attached to it.
          if (questions.isEmpty()) {
            adapter.setEmptyView(layoutInflater
.inflate(R.layout.similar_empty_view, recyclerView.parent as ViewGroup, false))
          }
          recyclerView.adapter = adapter
          adapter.notifyDataSetChanged()
        }, { error ->
          this.alertError(error)
        })
  }

}

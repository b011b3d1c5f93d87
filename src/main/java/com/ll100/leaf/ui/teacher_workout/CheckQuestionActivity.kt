/*
 * Lets a teacher grade one question across many students' answer sheets, with one pager page per
 * sheet, and submit all the grades in one batch request. loadData reads the question, sheets,
 * paper info and student map from the intent extras and builds question and suite lookups. It then
 * prepares formulas, and only after that finishes does it build the pager. Each page change
 * rebuilds the list of that sheet's pending inputs and rewires the prev/next buttons, and the last
 * page's button submits. pendingAnswerInputs goes to every list adapter, and its values are what
 * gets sent; the batch result then either narrows and rebuilds the pager for a retry or ends the
 * activity with a result.
 */
package com.ll100.leaf.ui.teacher_workout

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.HomeworkQuestionCheck
import com.ll100.leaf.model.AnswerInput
import com.ll100.leaf.model.StudentHomework
import com.ll100.leaf.model.AnswerState
import com.ll100.leaf.model.BatchResult
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.IdCollector
import com.ll100.leaf.model.Interpretation
import com.ll100.leaf.model.Suite
import com.ll100.leaf.model.Question
import com.ll100.leaf.model.Student
import com.ll100.leaf.model.SuiteRepo
import com.ll100.leaf.model.TestPaperEntry
import com.ll100.leaf.model.TestPaperInfo
import com.ll100.leaf.ui.common.widget.ScrollControlViewPager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import kotterknife.bindView
import org.greenrobot.eventbus.EventBus
import com.ll100.common.layout.ActivityLayout

@ActivityLayout(R.layout.activity_homework_check)
class CheckQuestionActivity : BaseActivity3() {
  val viewPager: ScrollControlViewPager by bindView(R.id.homework_check_viewpager)
  val totalNumTextView: TextView by bindView(R.id.homework_check_student_num)
  val currentNumTextView: TextView by bindView(R.id.homework_check_student_current)
  val nextButton: Button by bindView(R.id.homework_check_next_button)
  val prevButton: Button by bindView(R.id.homework_check_prev_button)
  val recyclerView: RecyclerView by bindView(R.id.check_list_view)
  val bottomView: LinearLayout by bindView(R.id.bottom_view)

  lateinit var questionEntry: TestPaperEntry
  lateinit var homework: Courseware
  lateinit var question: Question
  /**
   * Replaced after a partly failed submit with only the sheets that still hold failed inputs; its
   * size is the pager's page count.
   */
  var answerSheets: List<StudentHomework> = ArrayList()
    private set
  /**
   * Keyed by Long id and handed to each HomeworkCheckAdapter; submitCheck sends all its values,
   * and an entry is removed once the server reports a 2xx status for that id.
   */
  var pendingAnswerInputs: MutableMap<Long, AnswerInput> = HashMap()
  lateinit var testPaperInfo: TestPaperInfo
  lateinit var questionRepo: IdCollector
  lateinit var suiteRepo: SuiteRepo
  /**
   * May be null when the intent carries no suite; listOfNotNull then leaves it out of formula
   * preparation.
   */
  var suite: Suite? = null
    private set
  lateinit var interpretation: Interpretation
  /**
   * Looked up by each sheet's studentId to name the page; a sheet whose student is missing makes
   * getItem throw.
   */
  var studentMapping: MutableMap<Long, Student> = HashMap()
    private set
  /**
   * Shifted into the upper 32 bits of every page item id, so raising it gives all pages new ids.
   */
  private var pagerGeneration = 0

  @Throws(AccountInvalidException::class)
  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)

    // Unchecked casts: a missing extra for any non-null type throws here, before anything is
    // shown.
    questionEntry = intent.getSerializableExtra("questionEntry") as TestPaperEntry
    answerSheets = intent.getSerializableExtra("answerSheets") as List<StudentHomework>
    testPaperInfo = intent.getSerializableExtra("testPaperInfo") as TestPaperInfo
    interpretation = intent.getSerializableExtra("interpretation") as Interpretation
    studentMapping = intent.getSerializableExtra("studentMapping") as MutableMap<Long, Student>
    suite = intent.getSerializableExtra("suite") as Suite?
    homework = intent.getSerializableExtra("homework") as Courseware

    questionRepo = testPaperInfo.buildQuestionRepo()
    suiteRepo = testPaperInfo.buildSuiteRepo()
    // Throws if the entry has no questionId or the repo has no question with that id.
    question = questionRepo.find(questionEntry.questionId!!)!!

    setActionBarTitle(question.typeText)
    updateBottomPadding(bottomView)

    showProgress("正在处理数据...")
    // doAfterTerminate runs on success and on error alike, so the progress dialog is closed and
    // the pager is built even after the formula failure alert.
    store.prepareFormulas(listOfNotNull(questionEntry, testPaperInfo, interpretation, suite), bridge)
      .observeOn(AndroidSchedulers.mainThread())
      .doAfterTerminate {
        dismissCurrentDialog()
        onSetupReady(this)
      }
      .subscribe(NoopStringConsumer, Consumer<Throwable> { alertDialog("公式处理失败") })
  }

  private fun setupViewPager() {
    viewPager.adapter = QuestionPagerAdapter(supportFragmentManager)
    (viewPager.adapter as QuestionPagerAdapter?)?.notifyDataSetChanged()

    // The listener is added on every call; setupViewPager is reached only through onSetupReady.
    viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
      override fun onPageSelected(position: Int) {
        onPageChanged(this@CheckQuestionActivity, position)
      }
    })
    // Fills the list for the first sheet directly, since the listener reacts only to later page
    // changes.
    showQuestion(0)
  }

  private fun showQuestion(position: Int) {
    val answerSheet = answerSheets[position]

    currentNumTextView.text = (position + 1).toString()
    totalNumTextView.text = answerSheets.size.toString()

    // Pending inputs of this answer sheet, grouped by the question they belong to
    val pendingQuestionInputs = answerSheet.answerInputs
      .filter { o -> o.state == AnswerState.pending }
      .groupBy { o -> o.questionId }

    // A sheet with no pending input for this question gets an empty, ordered list.
    val pendingInputs = (pendingQuestionInputs[question.id] ?: mutableListOf<AnswerInput>())
      .sortedWith(QuestionInputIdComparator())

    // A new adapter per page change, all sharing the same pendingAnswerInputs map.
    val answerSheetAdapter = HomeworkCheckAdapter(pendingInputs, questionEntry, pendingAnswerInputs, questionRepo, suiteRepo)

    recyclerView.adapter = answerSheetAdapter
    recyclerView.layoutManager = LinearLayoutManager(this)
    // showQuestion runs on every page change, so without this guard a new divider would stack up
    // each time.
    if (recyclerView.itemDecorationCount == 0) {
      recyclerView.addItemDecoration(DividerSkipLastItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    if (position == 0) {
      prevButton.visibility = View.GONE
    } else {
      prevButton.visibility = View.VISIBLE
    }

    // Replaced on each call; the button is hidden on the first page, so the index never goes below
    // 0.
    prevButton.setOnClickListener {
      val currentItem = viewPager.currentItem
      viewPager.currentItem = currentItem - 1
    }

    // With 3 sheets, positions 0 and 1 move to the next page and position 2 submits the whole
    // batch.
    if (position < viewPager.adapter!!.count - 1) {
      nextButton.text = "下一个"
      nextButton.setOnClickListener {
        val currentItem = viewPager.currentItem
        viewPager.currentItem = currentItem + 1
      }
    } else {
      nextButton.text = "完成批改"
      nextButton.setOnClickListener { onSubmitClicked(this@CheckQuestionActivity) }
    }
  }

  private fun submitCheck() {
    // Every collected input is sent, whichever page it was graded on.
    val answerInputs = pendingAnswerInputs.values

    showProgress("正在提交批改")

    val check = HomeworkQuestionCheck()
    check.configurePost()
    check.setHomework(homework.id)
    check.setQuestion(question.id)
    check.setAnswerInputs(answerInputs)

    executeRequest(check)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(Consumer { checkBatch ->
        dismissCurrentDialog()
        // One failed item is enough to take the retry path, even when the others succeeded.
        if (checkBatch.errorsCount > 0) {
          onBatchHasErrors(this@CheckQuestionActivity, checkBatch)
        } else {
          onBatchSucceeded(this@CheckQuestionActivity, checkBatch)
        }
      }, Consumer { e ->
        alertError(e)
      })

  }

  /**
   * Any status outside 200–299 counts as failed: a 422 item keeps its errors in errorMapping,
   * while a 201 item drops its input from pendingAnswerInputs so the next submit does not resend
   * it. A failed item with null errors throws.
   */
  private fun showRetryDialog(homeworkCheckBatch: BatchResult) {
    val errorMapping: HashMap<Long, HashMap<String, List<String>>> = HashMap()
    for (q in homeworkCheckBatch.result) {
      val status = q.status
      if (200 > status || 299 < status) {
        errorMapping[q.id] = q.errors!!
      } else {
        pendingAnswerInputs.remove(q.id)
      }
    }
    // 删除已批改过的题目
    answerSheets = answerSheets.filter { sheet -> sheet.answerInputs.any { input -> errorMapping.containsKey(input.id) } }
    // New item ids keep FragmentPagerAdapter from reusing the fragments it cached for positions of
    // the longer list.
    pagerGeneration++

    val builder = AlertDialog.Builder(this)
    builder.setCancelable(false)
    builder.setTitle("请重新批改")
    builder.setMessage("您批改成功 ${homeworkCheckBatch.successCount}, 失败 ${homeworkCheckBatch.errorsCount}")
    // The pager is refreshed only when the user confirms, then it returns to the first remaining
    // sheet.
    builder.setPositiveButton("确定") { di, i ->
      viewPager.adapter?.notifyDataSetChanged()
      viewPager.currentItem = 0
    }
    showBuilderDialog(builder)
  }

  private fun showCompleteDialog(b: BatchResult) {
    // Posted before the dialog is shown, so subscribers hear of it before the user confirms.
    EventBus.getDefault().post(HomeworkCheckedEvent())

    val builder = AlertDialog.Builder(this)
    builder.setCancelable(false)
    builder.setTitle("完成批改")
    builder.setMessage("您批改成功 ${b.successCount}, 失败 ${b.errorsCount}")
    builder.setPositiveButton("确定") { di, i ->
      val resultIntent = Intent()
      // Takes the questionInputId from each result item's data, and null where the item has no
      // data.
      resultIntent.putIntegerArrayListExtra("checkedQuestionInputIds", ArrayList(b.result.map { item -> item.data?.questionInputId }) as ArrayList<Int>)
      this@CheckQuestionActivity.setResult(CheckTestPaperActivity.checkedResultCode, resultIntent)
      finish()
    }
    showBuilderDialog(builder)
  }

  override fun onBackPressed() {
    // Hands the still pending question inputs of every answer sheet back to the caller
    val uncheckedQuestionMapping = answerSheets.map { sheet ->
      sheet.id to
        sheet.answerInputs
          .filter { it.state == AnswerState.pending }
          .map { it.questionInputId }
    }.toMap(HashMap())


    val resultIntent = Intent()
    resultIntent.putExtra("uncheckedQuestionMapping", uncheckedQuestionMapping)
    resultIntent.putExtra("questionId", question.id)

    this@CheckQuestionActivity.setResult(CheckTestPaperActivity.uncheckedResultCode, resultIntent)
    super.onBackPressed()
  }

  /**
   * Ascending by questionInputId; compareValues places null ids before all others.
   */
  internal class QuestionInputIdComparator : Comparator<AnswerInput> {
    override fun compare(left: AnswerInput, right: AnswerInput): Int {
      return compareValues(left.questionInputId, right.questionInputId)
    }
  }

  /**
   * Inner, so the count and every page read the current answerSheets and pagerGeneration.
   */
  internal inner class QuestionPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    override fun getCount(): Int {
      return answerSheets.size
    }

    override fun getItemId(position: Int): Long {
      // With generation 1 and position 2 the id is 4294967296 + 2 = 4294967298, which no page of
      // generation 0 can have.
      return (pagerGeneration.toLong() shl 32) + position
    }

    override fun getItemPosition(`object`: Any): Int {
      // Every existing page is treated as gone, so notifyDataSetChanged rebuilds them all against
      // the narrowed list.
      return PagerAdapter.POSITION_NONE
    }

    override fun getItem(i: Int): Fragment {
      val answerSheet = answerSheets[i]
      val student = studentMapping[answerSheet.studentId]
      // Throws when studentMapping has no entry for the sheet's student.
      return CheckQuestionFragment.newInstance(questionEntry, answerSheet, student!!.name, suite, testPaperInfo, interpretation)
    }
  }

  /**
   * Routes the async callbacks and listeners back into the activity through helpers that take the
   * activity explicitly.
   */
  companion object {

    fun onSetupReady(activity: CheckQuestionActivity) {
      activity.setupViewPager()
    }

    fun onPageChanged(activity: CheckQuestionActivity, position: Int) {
      activity.showQuestion(position)
    }

    fun onSubmitClicked(activity: CheckQuestionActivity) {
      activity.submitCheck()
    }

    /**
     * The formula result is ignored; only the stream's completion matters to loadData.
     */
    object NoopStringConsumer : Consumer<String> {
      override fun accept(t: String) {}
    }

    fun onBatchSucceeded(activity: CheckQuestionActivity, checkBatch: BatchResult) {
      activity.showCompleteDialog(checkBatch)
    }

    /**
     * Reached when errorsCount is above zero, leading to the retry dialog rather than the
     * completion one.
     */
    fun onBatchHasErrors(activity: CheckQuestionActivity, checkBatch: BatchResult) {
      activity.showRetryDialog(checkBatch)
    }
  }
}

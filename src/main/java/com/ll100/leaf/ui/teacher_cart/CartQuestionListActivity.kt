/*
 * Shows the teacher's question cart for the subject of the current schoolbook, and lets the
 * teacher reorder the questions, clear them, add more or publish them. A teachership from the
 * intent starts reloadQuestions. That method fetches the schoolbook, then loads the question IDs
 * stored in the session for that schoolbook's subject, prepares their formulas, and on the main
 * thread rebuilds the adapter and rewires the menu and buttons. EventBus cart and question events
 * start the same reload. The fields schoolbook, questionItems and questionAdapter are shared
 * state. They must be set by a reload before the buttons, clearCart or applySchoolbook's callers
 * read them.
 */
package com.ll100.leaf.ui.teacher_cart

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.listener.OnItemDragListener
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.TeacherQuestionBoxesRequest
import com.ll100.leaf.client.TeachershipSchoolbookRequest2
import com.ll100.leaf.model.PrimarySchool
import com.ll100.leaf.model.QuestionDetail
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.ui.common.courseware.SchoolbookV3Activity
import com.ll100.leaf.ui.student_taught.SpaceItemDecoration
import com.ll100.leaf.utils.EventBusRegistrar
import com.ll100.leaf.utils.ScreenUtils
import kotterknife.bindView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor

@com.ll100.common.layout.ActivityLayout(R.layout.activity_cart_question_list)
class CartQuestionListActivity : BaseActivity3() {
  val schoolbookTextView: TextView by bindView(R.id.filter_schoolbook_text)
  val schoolbookLayout: RelativeLayout by bindView(R.id.schoolbook_select_section)
  val recyclerView: RecyclerView by bindView(R.id.recyclerview)
  val amountTextView: TextView by bindView(R.id.cart_amount_text)
  val cartCreateButton: Button by bindView(R.id.cart_question_publish)
  val handleAllTextView: TextView by bindView(R.id.cart_handle_all)
  val dividerView: View by bindView(R.id.divider_view)
  val bottomSection: RelativeLayout by bindView(R.id.bottom_layout)

  /**
   * Read once from the intent; while it is null, every reload path only shows a message instead of
   * requesting data.
   */
  var teachership: Teachership? = null
    private set
  /**
   * Assigned first by the schoolbook request and then by applySchoolbook; loadQuestionsObservable
   * and clearCart dereference it with !!, so a reload must have set it.
   */
  var schoolbook: Schoolbook? = null
  var primarySchool: PrimarySchool? = null
    private set
  var questionAdapter: CartQuestionBoxAdapter? = null
    private set
  /**
   * Replaced on each successful reload; clearCart empties it in place and then notifies the
   * adapter built on it.
   */
  var questionItems: MutableList<QuestionDetail> = ArrayList()
  /**
   * Keeps the previous touch helper so setupAdapter can detach it before attaching a new one.
   */
  private var dragTouchHelper: ItemTouchHelper? = null

  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)
    setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
    setToolbarTitle("组题袋")

    // Paired with the unregister in onDestroy.
    EventBusRegistrar.register(this)
    updateBottomPadding(bottomSection)

    recyclerView.layoutManager = LinearLayoutManager(this)
    // Throws if the account has no teacherExtra.
    primarySchool = currentAccount().teacherExtra!!.primarySchool
    teachership = intent.getSerializableExtra("teachership") as Teachership?
    if (teachership != null) {
      reloadQuestions()
    } else {
      showMessage("您尚未加入班级")
    }

    // The spacing is negative (-25 dp), so the decoration is passed a negative pixel value.
    recyclerView.addItemDecoration(SpaceItemDecoration(ScreenUtils.dpToPx(this, (-25).toFloat())))
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Direction -1 asks whether the list can still scroll up, so the divider shows only when
        // the list is not at its top.
        val showDivider = recyclerView.canScrollVertically(-1)
        dividerView.visibility = (if (showDivider) View.VISIBLE else View.INVISIBLE)
      }
    })
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // The two result checks are independent. An OK result must carry a "schoolbook" extra, and
    // data!! throws if no intent came back.
    if (resultCode == Activity.RESULT_OK) {
      data!!
      val schoolbook = data.getSerializableExtra("schoolbook") as Schoolbook
      applySchoolbook(schoolbook)
    }

    // A child started from here can return finishCode; this screen then also closes and reports
    // doneCode to its own caller.
    if (resultCode == finishCode) {
      setResult(doneCode)
      finish()
    }
  }

  @Subscribe
  fun onEventMainThread(cartUpdated: CartUpdatedEvent) {
    // A cart update is handled exactly like a question change.
    onEventMainThread(QuestionChangedEvent())
  }

  @Subscribe
  fun onEventMainThread(questionChanged: QuestionChangedEvent) {
    if (teachership != null) {
      reloadQuestions()
    } else {
      showMessage("您尚未加入班级")
    }
  }

  /**
   * Requests run in a fixed order: the schoolbook first, then the questions for its subject, then
   * formula preparation, and only then UI setup on the main thread.
   */
  private fun reloadQuestions() {
    val request = TeachershipSchoolbookRequest2()
    request.loadSchoolbook()
    request.setTeachership(teachership!!.id)

    executeRequest(request)
      .flatMap { schoolbook: Schoolbook? ->
        this.schoolbook = schoolbook
        // The schoolbook selector is enabled only after a schoolbook has been loaded.
        this.schoolbookLayout.isEnabled = true
        // Called inside flatMap so it runs after this.schoolbook has been assigned.
        loadQuestionsObservable()
      }.flatMap { questions: MutableList<QuestionDetail> ->
        store.prepareFormulas(questions, bridge).map { _ -> questions }
      }
      .observeOn(AndroidSchedulers.mainThread())
      .doFinally { dismissCurrentDialog() }
      .subscribe({ questions ->
        this.questionItems = questions
        // Stores the schoolbook ID and wires the selector before the adapter is built with it.
        applySchoolbook(schoolbook!!)
        setupAdapter()

        // The menu action and the click listeners are reassigned on every reload, so they capture
        // the latest schoolbook and data.
        setMenuAction("增加习题") {
          startActivity(
            intentFor<CartAddListActivity>("schoolbook" to schoolbook)
          )
        }
        cartCreateButton.setOnClickListener {
          // checkHasQuestions returns true when the list is empty, so the click is ignored.
          if (checkHasQuestions()) return@setOnClickListener
          startActivityForResult(
            intentFor<CartCreateDialog>(
              "school" to primarySchool,
              "schoolbook" to schoolbook,
              "teachership" to teachership,
              "questionBoxes" to questionAdapter?.data
            ), 0
          )
        }
        handleAllTextView.setOnClickListener {
          if (checkHasQuestions()) return@setOnClickListener
          val builder = AlertDialog.Builder(this)
          builder.setCancelable(false)
          builder.setTitle("是否删除")
          builder.setMessage("您将删除列表中的所有题目")
          // The whole cart for this subject is cleared only after the user confirms.
          builder.setPositiveButton("确定") { dialog, which -> clearCart() }
          builder.setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
          builder.show()
        }
      }, { e -> alertError(e) })
  }

  /**
   * Empties only the current subject's ID list and keeps the others. For example, {3:[10,11],
   * 5:[7]} with subject 3 is saved back as {3:[], 5:[7]}. If nothing was stored, an empty map is
   * saved.
   */
  private fun clearCart() {
    val hashMap = session.cartQuestionIds.get()
    val arrayList = hashMap?.get(schoolbook!!.subjectId)
    arrayList?.clear()
    session.cartQuestionIds.delete()
    session.cartQuestionIds.set(hashMap ?: hashMapOf())
    // Tells other screens that cart questions were removed, before the local list and label are
    // reset.
    EventBus.getDefault().post(QuestionRemovedEvent())
    questionItems.clear()
    questionAdapter?.notifyDataSetChanged()
    amountTextView.text = "共0题"
  }

  /**
   * Skips the network request when this subject has no stored IDs and emits an empty list instead.
   */
  private fun loadQuestionsObservable(): Observable<MutableList<QuestionDetail>> {
    // 组题袋中的题目 ID，按学科 ID 分组保存
    val hashMap = session.cartQuestionIds.get()
    var arrayList = hashMap?.get(schoolbook!!.subjectId)
    if (arrayList == null) {
      arrayList = ArrayList<Long>()
    }
    var observable: Observable<MutableList<QuestionDetail>>
    if (arrayList.isNotEmpty()) {
      val request = TeacherQuestionBoxesRequest()
      request.configureRequest()
      request.setQuestionIds(arrayList)
      observable = executeRequest(request)
    } else {
      observable = Observable.just<MutableList<QuestionDetail>>(ArrayList())
    }
    return observable
  }

  private fun selectSchoolbook() {
    // Uses request code 0; the chosen schoolbook comes back through the RESULT_OK branch of
    // onActivityResult.
    startActivityForResult(
      intentFor<SchoolbookV3Activity>(
        "schoolbook" to schoolbook,
        "subjectId" to schoolbook?.subjectId
      ), 0
    )
  }

  private fun applySchoolbook(schoolbook: Schoolbook) {
    // The ID is saved both as the default and under this teachership's cache key; teachership!!
    // requires a loaded teachership.
    session.schoolbookId("DEFAULT").set(schoolbook.id)
    session.schoolbookId(teachership!!.toCacheKey()).set(schoolbook.id)
    this.schoolbook = schoolbook
    this.schoolbookLayout.setOnClickListener {
      selectSchoolbook()
    }
    schoolbookTextView.text = schoolbook.fullname
  }

  /**
   * Builds a fresh adapter on each reload.
   */
  fun setupAdapter() {
    questionAdapter = CartQuestionBoxAdapter(questionItems, this, schoolbook)
    // The empty view is attached only when the list is empty at build time.
    if (questionItems.isEmpty()) {
      val emptyView = layoutInflater.inflate(R.layout.sh_empty_view, recyclerView.parent as ViewGroup, false)
      questionAdapter?.emptyView = emptyView
    }

    val itemDragAndSwipeCallback = ItemDragAndSwipeCallback(questionAdapter)
    val itemTouchHelper = ItemTouchHelper(itemDragAndSwipeCallback)
    questionAdapter?.enableDragItem(itemTouchHelper)
    questionAdapter?.setOnItemDragListener(object : OnItemDragListener {
      override fun onItemDragStart(viewHolder: RecyclerView.ViewHolder, pos: Int) {
        // Starting a drag rebinds every row.
        questionAdapter?.notifyItemRangeChanged(0, questionItems.size)
      }

      override fun onItemDragMoving(source: RecyclerView.ViewHolder, from: Int, target: RecyclerView.ViewHolder, to: Int) {
      }

      override fun onItemDragEnd(viewHolder: RecyclerView.ViewHolder, pos: Int) {
      }
    })
    // Detaching the old helper first stops repeated reloads from stacking several drag handlers on
    // the same list.
    dragTouchHelper?.attachToRecyclerView(null)
    itemTouchHelper.attachToRecyclerView(recyclerView)
    dragTouchHelper = itemTouchHelper
    recyclerView.adapter = questionAdapter
    // The count comes from questionItems as it is at setup time.
    amountTextView.text = "共" + questionItems.size + "题"
  }

  /**
   * Returns true when there is nothing to act on, so callers treat true as "stop".
   */
  fun checkHasQuestions(): Boolean {
    val questionBoxesData = questionAdapter?.data ?: ArrayList()
    if (questionBoxesData.isEmpty()) {
      showMessage("没有题目可供操作")
      return true
    }
    return false
  }

  @Override
  override fun onDestroy() {
    EventBus.getDefault().unregister(this)
    super.onDestroy()
  }

  companion object {
    val requestCode: Int = 101
    val finishCode: Int = 102
    val doneCode: Int = 103
  }
}

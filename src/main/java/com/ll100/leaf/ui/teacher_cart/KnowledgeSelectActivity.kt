/*
 * Lets a teacher tick knowledge points of one schoolbook. A refresh fetches the schoolbook's flat
 * knowledge list and links each point to its children by parentId. It then mirrors that tree as
 * KnowledgeEntity items whose selected flag comes from the points the caller passed in. Pressing
 * the confirm menu collects the ticked items from the adapter and returns them under "knowledges"
 * with result code 105. selectedKnowledges is shared state: it seeds the ticks while the entities
 * are built and is overwritten on confirm.
 */
package com.ll100.leaf.ui.teacher_cart

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.SchoolbookKnowledgeList
import com.ll100.leaf.model.KnowledgePoint
import com.ll100.leaf.model.Schoolbook
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import java.io.Serializable
import java.util.ArrayList
import java.util.LinkedList

@com.ll100.common.layout.ActivityLayout(R.layout.activity_knowledge_select)
class KnowledgeSelectActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {
  val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
  val recyclerView: RecyclerView by bindView(R.id.recyclerview)

  /**
   * Points whose parentId is 0. buildKnowledgeTree fills this list, and the entity build walks it.
   */
  val rootKnowledges: MutableList<KnowledgePoint> = ArrayList()

  lateinit var schoolbook: Schoolbook

  var entities: LinkedList<SelectableItem> = LinkedList()
  var selectedKnowledges: MutableList<KnowledgePoint> = ArrayList()

  var adapter: KnowledgeTreeAdapter? = null

  companion object {
    val resultCode = 105
  }

  /**
   * Roots are built at level 1 and each generation one level deeper. The selected flag depends on
   * KnowledgePoint equality with the caller's list.
   */
  private fun buildEntity(knowledge: KnowledgePoint, level: Int): KnowledgeEntity {
    val root = KnowledgeEntity(knowledge, selectedKnowledges.contains(knowledge), level)
    this.attachChildren(knowledge, level, root)
    return root
  }

  private fun attachChildren(knowledge: KnowledgePoint, level: Int,
                             root: KnowledgeEntity) {
    // Depth-first: each child entity is attached before its own children, in the order of
    // knowledge.knowledges.
    for (child in knowledge.knowledges) {
      val childEntity = KnowledgeEntity(child, selectedKnowledges.contains(child), level + 1)
      root.addSubItem(childEntity)

      this.attachChildren(child, level + 1, childEntity)
    }
  }

  @Throws(AccountInvalidException::class)
  override fun loadData(savedInstanceState: Bundle?) {
    super.loadData(savedInstanceState)
    setToolbarTitle("知识点")

    this.schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
    // This list is cleared and refilled by saveSelection, so it must be mutable. A missing extra
    // makes the cast throw.
    this.selectedKnowledges = intent.getSerializableExtra("knowledges") as MutableList<KnowledgePoint>

    recyclerView.layoutManager = LinearLayoutManager(this)
    swipeRefreshLayout.setOnRefreshListener(this)
    swipeRefreshLayout.post {
      swipeRefreshLayout.isRefreshing = true
      onRefresh()
    }

    setMenuAction("确定", View.OnClickListener {
      saveSelection(adapter?.data)

      val intent = Intent()
      intent.putExtra("knowledges", selectedKnowledges as Serializable)
      // The result code is 105, not RESULT_OK, so a caller that checks for RESULT_OK will not
      // match this result.
      setResult(resultCode, intent)
      finish()
    })
  }

  override fun onRefresh() {
    loadKnowledges()
  }

  fun loadKnowledges() {
    val knowledgesApi = SchoolbookKnowledgeList()
    knowledgesApi.fetch()
    knowledgesApi.setSchoolbookId(schoolbook.id)
    executeRequest(knowledgesApi)
        .observeOn(AndroidSchedulers.mainThread())
        .map { buildKnowledgeTree(it) }
        .doFinally { swipeRefreshLayout.isRefreshing = false }
        .map {
          // Runs on the main thread because observeOn comes before both maps. The entity list is
          // cleared and rebuilt on every refresh.
          entities.clear()
          for (unit in rootKnowledges) {
            val root = buildEntity(unit, 1)
            entities.add(root)
          }

        }
        .subscribe(
            { setupAdapter() },
            { error -> this.alertError(error) })


  }

  fun buildKnowledgeTree(knowledges: ArrayList<KnowledgePoint>) {
    rootKnowledges.clear()

    // Pairs every point with every other point. For example, ids 1 (parent 0), 2 (parent 1) and 3
    // (parent 2) give the roots [1], with 1 holding 2 and 2 holding 3. Children are appended to
    // the existing knowledges lists, which are not cleared first.
    for (knowledge in knowledges) {
      // 生成子节点
      for (child in knowledges) {
        if (child.parentId == knowledge.id) {
          knowledge.knowledges.add(child)
        }
      }

      if (knowledge.parentId == 0L) {
        rootKnowledges.add(knowledge)
      }
    }

  }

  fun saveSelection(entities: List<SelectableItem>?) {
    // Because the list is cleared first, a null list returns an empty selection. Only items in the
    // list passed in are examined.
    selectedKnowledges.clear()
    entities?.let {
      for (entity in entities) {
        if (entity.isSelected) {
          selectedKnowledges.add((entity as KnowledgeEntity).knowledge)
        }
      }
    }
  }

  fun setupAdapter() {
    // A new adapter is built over the shared entities list on every successful load.
    this.adapter = KnowledgeTreeAdapter(entities)
    recyclerView.adapter = adapter
    adapter?.notifyDataSetChanged()
  }

}

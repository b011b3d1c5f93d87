/*
 * Shows the groups of the class whose id comes in the intent, and reloads them from the server
 * whenever a create or edit screen reports a change. loadGroups is the one path that fetches and
 * redraws; loadData calls it once and onActivityResult calls it again. Both child screens are
 * started with the same request code, so one check covers both.
 */
package com.ll100.leaf.ui.teacher_workout

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ClazzGroupsRequest
import com.ll100.leaf.model.Classroom
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView
import org.jetbrains.anko.intentFor

/**
 * The student groups of one class. A group opens GroupEditActivity, "新建分组" GroupCreateActivity;
 * either reports back with one of the result codes below and the list reloads.
 */
@ActivityLayout(R.layout.activity_group_main)
class GroupMainActivity : BaseActivity3() {

    val recyclerView: RecyclerView by bindView(R.id.group_main_list)
    val emptyTextView: TextView by bindView(R.id.group_main_empty_text)

    /**
     * Read once in loadData, then used for every reload and passed to both child screens.
     */
    private var clazzId = 0L

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        clazzId = intent.getLongExtra("clazzId", 0L)
        // The toolbar title is set only when a class name is passed in.
        intent.getStringExtra("clazzName")?.let { setToolbarTitle("$it 分组") }

        recyclerView.layoutManager = LinearLayoutManager(this)
        setMenuAction("新建分组") {
            startActivityForResult(intentFor<GroupCreateActivity>("clazzId" to clazzId), REQUEST_GROUP)
        }
        loadGroups()
    }

    fun loadGroups() {
        val request = ClazzGroupsRequest()
        request.prepare()
        request.setClazz(clazzId)
        showProgress("加载中...")
        // A progress dialog covers each load and closes on success or error. On error, showGroups
        // is not called and the current list stays on screen.
        executeRequest(request)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnTerminate { dismissCurrentDialog() }
            .subscribe({ showGroups(it) }, { alertError(it) })
    }

    private fun showGroups(groups: List<Classroom>) {
        // Both views are set on every load, so a reload after the last group is deleted correctly
        // switches to the empty text.
        emptyTextView.visibility = if (groups.isEmpty()) View.VISIBLE else View.GONE
        recyclerView.visibility = if (groups.isEmpty()) View.GONE else View.VISIBLE
        val adapter = GroupAdapter(groups)
        adapter.setOnItemClickListener { _, _, position ->
            startActivityForResult(intentFor<GroupEditActivity>("group" to groups[position], "clazzId" to clazzId), REQUEST_GROUP)
        }
        recyclerView.adapter = adapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result code, including backing out with RESULT_CANCELED, does not trigger a
        // reload.
        if (requestCode == REQUEST_GROUP && resultCode in listOf(RESULT_CREATED, RESULT_UPDATED, RESULT_DELETED)) {
            loadGroups()
        }
    }

    class GroupAdapter(groups: List<Classroom>) : BaseQuickAdapter<Classroom, BaseViewHolder>(R.layout.item_clazz_group, groups) {
        override fun convert(helper: BaseViewHolder, item: Classroom) {
            helper.setText(R.id.clazz_group_name, item.name)
            helper.setText(R.id.clazz_group_count, "${item.studentships.size} 人")
        }
    }

    companion object {
        /**
         * These are the codes the child screens must return to trigger a reload. They differ from
         * Activity.RESULT_OK (-1) and RESULT_CANCELED (0).
         */
        const val RESULT_CREATED = 11
        const val RESULT_UPDATED = 12
        const val RESULT_DELETED = 13
        private const val REQUEST_GROUP = 1
    }
}

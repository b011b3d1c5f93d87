package com.ll100.leaf.ui.common.account

import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.model.Grade
import com.ll100.leaf.ui.teacher_workout.DividerSkipLastItemDecoration
import kotterknife.bindView

/**
 * Changes the account's grade from the profile: the grades are listed with the current one marked,
 * and the tapped one is saved. The changed account is stored and posted to the screens showing it.
 */
@ActivityLayout(R.layout.activity_select_province)
class AccountSelectGradeActivity : BaseActivity3() {
    val recyclerView: RecyclerView by bindView(R.id.list)
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.clazz_swipe_refresh_layout)

    override fun loadData(savedInstanceState: Bundle?) {
        setToolbarTitle("选择年级")
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        swipeRefreshLayout.isEnabled = false
        val currentCode = currentAccount().primaryGrade?.code
        val grades = Grade.options
        val adapter = AccountRowAdapter(grades, { it.name }, { if (it.code == currentCode) "当前年级" else null })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerSkipLastItemDecoration(this, 1))
        recyclerView.adapter = adapter
        adapter.setOnItemClickListener { _, _, position -> saveProfile { setPrimaryGradeCode(grades[position].code) } }
    }
}

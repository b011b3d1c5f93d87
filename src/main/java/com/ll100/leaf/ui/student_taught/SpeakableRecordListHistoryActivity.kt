/*
 * onRefresh loads the record heads of one courseware, both on the first show and on each
 * pull-to-refresh. It shows them through AnswerSheetHistoryAdapter, whose callback ends the screen
 * with the chosen head as the result. loadData must read the courseware before the first refresh,
 * because onRefresh uses courseware.id.
 */
package com.ll100.leaf.ui.student_taught

import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ll100.bang_speak.R
import com.ll100.common.layout.ActivityLayout
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.SpeakableRecordHeadsRequest
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.SpeakableRecordHead
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

/**
 * The student's past records of one speakable courseware ("courseware" extra). Picking one
 * returns it as "speakableRecordHead" under resultCode().
 */
@ActivityLayout(R.layout.activity_speakable_record_history)
class SpeakableRecordListHistoryActivity : BaseActivity3(), SwipeRefreshLayout.OnRefreshListener {
    val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.speakable_record_history_swipe_layout)
    val recyclerView: RecyclerView by bindView(R.id.speakable_record_history_list)

    /**
     * Set once in loadData from the intent. Reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var courseware: Courseware2

    companion object {
        /**
         * Passed to setResult as the result code; callers check the result code against it.
         */
        fun resultCode(): Int = 107
    }

    @Throws(AccountInvalidException::class)
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        // The cast throws if the extra is missing or is not a Courseware2.
        courseware = intent.getSerializableExtra("courseware") as Courseware2
        setStatusBarColor(ContextCompat.getColor(this, R.color.default_background_color))
        recyclerView.layoutManager = LinearLayoutManager(this)
        swipeRefreshLayout.setOnRefreshListener(this)
        // Setting isRefreshing by hand shows the spinner, which calling onRefresh directly would
        // not. Posting runs both after the current layout pass.
        swipeRefreshLayout.post {
            swipeRefreshLayout.isRefreshing = true
            onRefresh()
        }
    }

    override fun onRefresh() {
        val request = SpeakableRecordHeadsRequest()
        request.loadRecordHeads()
        request.setSpeakableText(courseware.id)
        // doFinally clears the spinner after both success and error. Each successful refresh puts
        // a new adapter over the fetched heads instead of updating the old one.
        executeRequest(request)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { swipeRefreshLayout.isRefreshing = false }
                .subscribe({ heads ->
                    recyclerView.adapter = AnswerSheetHistoryAdapter(heads, courseware) { selectRecord(it) }
                }, {
                    // On failure the previous list, if any, stays on screen.
                    alertError(it)
                })
    }

    private fun selectRecord(speakableRecordHead: SpeakableRecordHead) {
        val data = Intent()
        data.putExtra("speakableRecordHead", speakableRecordHead)
        // The chosen head is returned under the "speakableRecordHead" key, and finish() closes the
        // screen right away.
        setResult(resultCode(), data)
        finish()
    }
}

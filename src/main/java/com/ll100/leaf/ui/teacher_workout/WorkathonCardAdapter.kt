/*
 * Renders each WorkathonStats as a list card with the class title, assigner, subject, a nested
 * list of homeworks narrowed by the filter string, an optional remark and a date column. convert
 * runs four bind helpers for every bound card, and each helper resets the visibility it controls,
 * so recycled views never keep another item's state. The more-options icon opens a popup menu.
 * Choosing remove asks for confirmation, refuses when any homework is not a class homework, and
 * otherwise sends an archive request. On success it logs each homework, removes the item from the
 * adapter's data and refreshes the list.
 */
package com.ll100.leaf.ui.teacher_workout

import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.WorkathonArchiveRequest
import com.ll100.leaf.model.Courseware
import com.ll100.leaf.model.PrimarySchool
import com.ll100.leaf.model.Workathon
import com.ll100.leaf.model.WorkathonStats
import com.ll100.leaf.utils.ApiErrorHandler
import com.ll100.leaf.utils.DateFormats
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import java.util.Date
import java.util.Locale
import org.joda.time.DateTime

/**
 * filter chooses which homeworks each card lists: "focusable", "unconfirmed", or anything else
 * (null included) for all of them; onClickChildItem receives the card's workathon and the tapped
 * homework.
 */
class WorkathonCardAdapter(
    workathonInfos: ArrayList<WorkathonStats>,
    private val filter: String?,
    val onClickChildItem: (Workathon, Courseware) -> Unit,
    val activity: BaseActivity3,
    private val primarySchool: PrimarySchool?
) : BaseQuickAdapter<WorkathonStats, BaseViewHolder>(R.layout.teacher_workathon_card, workathonInfos) {
    /**
     * A fresh HomeworkAdapter and LinearLayoutManager are built on every bind, so the nested list
     * always reflects the current item.
     */
    private fun bindHomeworks(holder: BaseViewHolder, workathon: Workathon, workathonInfo: WorkathonStats) {
        val itemView = holder.itemView

        val homeworkListView = itemView.findViewById<RecyclerView>(R.id.workathon_card_list_view)
        val homeworkAdapter: HomeworkAdapter
        val homeworkStatsMapping = workathonInfo.homeworkStatsMapping
        // "focusable" keeps every homework while the deadline is ahead; after it, only those with
        // confirmed papers below homeworkPapersCount (missing stats count as 0), e.g. 3 papers
        // with 2 confirmed stays, 3 of 3 is dropped. "unconfirmed" needs stats with finished above
        // confirmed, e.g. 5 finished and 4 confirmed stays.
        homeworkAdapter = HomeworkAdapter(when (filter) {
            "focusable" -> workathon.homeworks.filter { homework ->
                val homeworkStats = homeworkStatsMapping[homework.id]
                // assignEnd is true while the deadline is still after the current time.
                val assignEnd = workathon.deadlineAt.after(Date())
                // intersted in paper assigned and not confirmed to finish yet
                assignEnd || (homeworkStats?.confirmedHomeworkPapersCount ?: 0) < homework.homeworkPapersCount
            }
            "unconfirmed" -> workathon.homeworks.filter { homework ->
                val homeworkStats = homeworkStatsMapping[homework.id]
                homeworkStats != null && homeworkStats.finishedHomeworkPapersCount > homeworkStats.confirmedHomeworkPapersCount
            }
            else -> workathon.homeworks
        }, homeworkStatsMapping, filter)

        homeworkListView.adapter = homeworkAdapter
        homeworkListView.layoutManager = LinearLayoutManager(activity)

        // position is an index into homeworkAdapter, not into this card adapter.
        homeworkAdapter.setOnItemClickListener { _, _, position ->
            val homework = homeworkAdapter.getItem(position)!!
            onClickChildItem(workathon, homework)
        }
    }

    /**
     * Cards published on the same day form a group: only the first card of a group shows the date
     * column, and only the very first card in the list gets top padding.
     */
    private fun bindDate(holder: BaseViewHolder, workathon: Workathon) {
        val itemView = holder.itemView
        val workathonPublishedAt = DateTime(workathon.publishedAt)
        val dateLayout = itemView.findViewById<LinearLayout>(R.id.date_layout)
        val dividerView = itemView.findViewById<View>(R.id.divider_view)
        val paddingView = itemView.findViewById<View>(R.id.padding_view)
        val dateYearTextView = itemView.findViewById<TextView>(R.id.date_year_text_view)
        val dateMouthTextView = itemView.findViewById<TextView>(R.id.date_mouth_text_view)
        val dateTextView = itemView.findViewById<TextView>(R.id.date_text_view)

        dateTextView.text = workathonPublishedAt.dayOfMonth.toString()
        // Same year hides the year. Within the same week-of-weekyear as now, the short Chinese
        // weekday label replaces the month name, e.g. a card from earlier this week shows a
        // weekday, not a month.
        if(workathonPublishedAt.year == DateTime.now().year) {
            dateYearTextView.visibility = View.GONE
            if(workathonPublishedAt.weekOfWeekyear() == DateTime.now().weekOfWeekyear()) {
                dateMouthTextView.text = workathonPublishedAt.dayOfWeek().getAsShortText(Locale.CHINESE)
            }else{
                dateMouthTextView.text = workathonPublishedAt.monthOfYear().getAsText(Locale.CHINESE)
            }
        }else {
            dateYearTextView.visibility = View.VISIBLE
            dateYearTextView.text = workathonPublishedAt.year.toString()
            dateMouthTextView.text = workathonPublishedAt.monthOfYear().getAsText(Locale.CHINESE)
        }
        // Both days are formatted with DateFormats.datePattern and compared as strings against the
        // previous item. INVISIBLE keeps the column's width so grouped cards stay aligned, while
        // GONE would shift their content left.
        if(holder.layoutPosition != 0) {
            val upItem = getItem(holder.layoutPosition - 1)!!
            // intersted in same day
            val upItemDate = DateFormats.formatDate(upItem.workathon.publishedAt,DateFormats.datePattern)
            val currentDate = DateFormats.formatDate(workathon.publishedAt,DateFormats.datePattern)
            if(upItemDate == currentDate) {
                dateLayout.visibility = View.INVISIBLE
                dividerView.visibility = View.GONE
            } else {
                dateLayout.visibility = View.VISIBLE
                dividerView.visibility = View.VISIBLE
            }
            paddingView.visibility = View.GONE
        }else{
            dateLayout.visibility = View.VISIBLE
            dividerView.visibility = View.GONE
            paddingView.visibility = View.VISIBLE
        }
    }

    private fun bindRemark(holder: BaseViewHolder, workathon: Workathon) {
        val remark = workathon.remark
        val remarkView = holder.itemView.findViewById<TextView>(R.id.workathon_card_remark)
        val remarkLinear = holder.itemView.findViewById<LinearLayout>(R.id.workathon_card_remark_linear)
        // A null or empty remark hides the whole remark row instead of showing a bare label.
        if (remark == null || remark.isEmpty()) {
            remarkLinear.visibility = View.GONE
        }else{
            remarkView.text = "(备注)  $remark"
            remarkLinear.visibility = View.VISIBLE
        }
    }

    private fun bindWorkathonInfo(holder: BaseViewHolder, workathonInfo: WorkathonStats) {
        val workathon = workathonInfo.workathon

        holder.setText(R.id.workathon_card_title, workathon.clazz.displayName(primarySchool))
        holder.setText(R.id.workathon_card_assigner_name, workathon.assignerName)
        holder.setText(R.id.workathon_card_subject, workathon.subjectName)

        val moreOptionsView = holder.itemView.findViewById<ImageView>(R.id.more_event)
        moreOptionsView.visibility = View.VISIBLE
        // The listener is replaced on every bind and captures this card's workathonInfo, so a
        // recycled view acts on the item it now shows.
        moreOptionsView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showPopupMenu(view, workathonInfo)
            }
        })
    }

    /**
     * Each helper finds its own views. bindDate also reads the previous item from the adapter's
     * data.
     */
    override fun convert(holder: BaseViewHolder, workathonInfo: WorkathonStats) {
        val workathon = workathonInfo.workathon
        bindWorkathonInfo(holder, workathonInfo)
        bindHomeworks(holder, workathon, workathonInfo)
        bindRemark(holder, workathon)
        bindDate(holder, workathon)
    }

    /**
     * One tracking event per homework; a workathon with no homeworks logs nothing.
     */
    fun logDeleteHomeworks(workathon: Workathon) {
        for (homework in workathon.homeworks) {
            activity.mixpanel.trackEventWithProps("老师删除作业项", workathon, homework, workathon.clazz, homework.schoolbook)
        }
    }

    fun showPopupMenu(view: View, workathonInfo: WorkathonStats) {

        val popup = PopupMenu(activity, view)

        popup.menuInflater.inflate(R.menu.remove_menu, popup.menu)
        popup.show()
        val workathon = workathonInfo.workathon

        // The listener keeps the workathon and its stats entry, so the later removal can find the
        // exact object in the adapter's data.
        popup.setOnMenuItemClickListener(
            RemoveMenuListener(
                this,
                workathon,
                workathonInfo
            )
        )
    }
    /**
     * Holds the adapter, workathon and stats entry that the nested consumers reach through it
     * while the dialog and request complete.
     */
    class RemoveMenuListener(
        private val adapter: WorkathonCardAdapter,
        private val workathon: Workathon,
        private val workathonInfo: WorkathonStats
    ) :
        PopupMenu.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            when (item.itemId) {
                // The dialog result is an observable: an emission means confirm, and an error goes
                // to RemoveErrorConsumer.
                R.id.remove -> adapter.activity.confirmDialog(
                    "提示",
                    "请确认是否要将作业删除",
                    "确认",
                    "取消"
                ).subscribe(ConfirmRemoveListener(this), RemoveErrorConsumer(this))

            }

            // Returning true marks every menu click as handled, whichever item was chosen.
            return true
        }

        class ConfirmRemoveListener(private val removeMenu: RemoveMenuListener) : Consumer<Int> {
            /**
             * The emitted Int is not read; any emission counts as confirmation. A workathon with
             * no homeworks passes the check and is archived.
             */
            override fun accept(integer: Int) {
                val isSystemClassHomeworkExist = removeMenu.workathon.homeworks.isNotEmpty() && removeMenu.workathon.homeworks.any { !it.isClazzHomework }
                if (isSystemClassHomeworkExist) {
                    removeMenu.adapter.activity.showMessage("无法删除系统生成的作业")
                    return
                }
                // prepare() runs before the workathon id is set on the request.
                val apiRequest = WorkathonArchiveRequest().apply {
                    this.prepare()
                    this.setWorkathon(removeMenu.workathon.id)
                }
                // observeOn moves the success and error callbacks to the main thread, where the
                // adapter's data and notifications may be changed.
                removeMenu
                    .adapter
                    .activity
                    .executeRequest(apiRequest)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(RemoveSuccessConsumer(this), Consumer<Throwable>(ErrorAlertReference(removeMenu.adapter.activity)))
            }
            /**
             * The index is taken before remove(), because removal shifts later items.
             * notifyDataSetChanged then rebinds every card so date groups are recomputed against
             * their new neighbours.
             */
            class RemoveSuccessConsumer(private val confirm: ConfirmRemoveListener) : Consumer<String> {
                override fun accept(t: String) {
                    confirm.removeMenu.adapter.logDeleteHomeworks(confirm.removeMenu.workathon)
                    val position = confirm.removeMenu.adapter.data.indexOf(confirm.removeMenu.workathonInfo)
                    confirm.removeMenu.adapter.data.remove(confirm.removeMenu.workathonInfo)
                    confirm.removeMenu.adapter.notifyItemRemoved(position)
                    confirm.removeMenu.adapter.notifyDataSetChanged()
                }
            }

            /**
             * Wrapped by the Consumer SAM constructor, so request failures go straight to
             * alertError without ApiErrorHandler.
             */
            class ErrorAlertReference(private val activity: BaseActivity3) : (Throwable) -> Unit {
                override fun invoke(p1: Throwable) {
                    activity.alertError(p1)
                }
            }
        }
        /**
         * Dialog errors go through ApiErrorHandler first; alertError is shown only when handle
         * returns false.
         */
        class RemoveErrorConsumer(private val removeMenu: RemoveMenuListener) : Consumer<Throwable> {
            override fun accept(throwable: Throwable) {
                if (!ApiErrorHandler.handle(throwable))
                    removeMenu.adapter.activity.alertError(throwable)
            }
        }
    }

}

/*
 * Screen for a class and textbook, whose header shows the textbook's name, description and cover.
 * loadData must run before the lateinit fields are read, because it fills them from intent extras
 * and sets up a list that enables pull-to-refresh only at the top. choosePartition and
 * onActivityResult work as a pair: the callback is stored, the partition dialog is started, and
 * the stored callback is invoked once with the result, then cleared. previewCourseware overlays a
 * media preview fragment, and showSelectedSummary totals the estimated time of the chosen
 * coursewares.
 */
package com.ll100.leaf.ui.teacher_workout

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.model.Clazz
import com.ll100.leaf.model.CoursewareSelection
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.ui.common.widget.CustomSwipeToRefresh
import com.ll100.leaf.utils.GlideUrlHelper
import android.content.Intent
import androidx.core.os.bundleOf
import com.ll100.leaf.model.Courseware2
import com.ll100.leaf.model.TestPaper
import com.ll100.leaf.model.TestPaperPartition
import com.ll100.leaf.ui.teacher_taught.PublishByPartitionDialog
import org.jetbrains.anko.intentFor

open class TextbookWorkoutActivity : BaseActivity3() {
    /**
     * Set from intent extras in loadData. Reading these earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var filter: String
    lateinit var clazz: Clazz
    lateinit var schoolbook: Schoolbook
    lateinit var textbook: Textbook
    lateinit var choseCoursewares: ArrayList<CoursewareSelection>

    /**
     * These getters call findViewById on every access rather than caching the view.
     */
    val textbookImage: ImageView
        get() = findViewById(R.id.textbook_image)

    val textbookSeries: TextView
        get() = findViewById(R.id.textbook_series)

    val textbookDescription: TextView
        get() = findViewById(R.id.textbook_description)

    val recycler: RecyclerView
        get() = findViewById(R.id.swipe_recycler)

    val swipeRefreshLayout: CustomSwipeToRefresh
        get() = findViewById(R.id.swipe_container)

    val containerLayout: LinearLayout
        get() = findViewById(R.id.viewpager_container)

    val viewPager: ViewPager
        get() = findViewById(R.id.text_viewpager)

    val tabLayout: TabLayout
        get() = findViewById(R.id.text_tab_layout)

    val estimateTimeTextView: TextView
        get() = findViewById(R.id.teachership_detail_text)

    val recycleContainerView: LinearLayout
        get() = findViewById(R.id.recycle_container)


    /**
     * Each selection contributes its partition's estimate when a partition is set, else the whole
     * courseware's, counted in seconds. Example: 150 + 100 = 250 gives "4 分 10 秒".
     */
    fun showSelectedSummary(choseCoursewares: ArrayList<CoursewareSelection>) {
        var time = 0L
        choseCoursewares.forEach { it ->
            time += it.partition?.estimateTime ?: it.courseware.estimateTime
        }

        val min = time / 60
        val sec = time % 60
        estimateTimeTextView.text = "已选择 ${choseCoursewares.count()} 项, 预估时间 ${min} 分 ${sec} 秒"
    }

    @Throws(AccountInvalidException::class)
    protected override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)

        filter = intent.getStringExtra("filter")
        // These casts throw if an extra is missing. choseCoursewares instead falls back to an
        // empty list.
        clazz = intent.getSerializableExtra("clazz") as Clazz
        schoolbook = intent.getSerializableExtra("schoolbook") as Schoolbook
        textbook = intent.getSerializableExtra("textbook") as Textbook
        choseCoursewares = intent.getSerializableExtra("choseCoursewares") as? ArrayList<CoursewareSelection> ?: ArrayList()

        textbookSeries.text = textbook.name
        textbookDescription.text = textbook.description

        // Glide.with rejects an activity that is already destroyed, so the cover load is skipped
        // then.
        if (!isFinishingOrDestroyed()) {
            val glideUrl = GlideUrlHelper.buildGlideUrl(textbook.coverUrl)
            Glide.with(this)
                .load(glideUrl)
                .into(textbookImage)
        }

        recycler.layoutManager = LinearLayoutManager(this)
        // Pull-to-refresh is enabled only when the list cannot scroll further up, so swiping down
        // mid-list scrolls instead of refreshing.
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                swipeRefreshLayout.setEnabled(!recyclerView.canScrollVertically(-1))
            }
        })
    }

    /**
     * Set while PublishByPartitionDialog is open; gets the chosen part, null for the whole paper.
     */
    private var partitionCallback: ((TestPaperPartition?) -> Unit)? = null

    /**
     * Asks which part of a test paper to publish (PublishByPartitionDialog).
     */
    fun choosePartition(testPaper: TestPaper, callback: (TestPaperPartition?) -> Unit) {
        // Only one request can be pending. A second call replaces the earlier callback, which is
        // then never invoked.
        partitionCallback = callback
        startActivityForResult(intentFor<PublishByPartitionDialog>("partitions" to ArrayList(testPaper.partitions)), PARTITION_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for other request codes leave the pending callback untouched.
        if (requestCode != PARTITION_REQUEST_CODE) {
            return
        }
        // Cancelled: nothing is selected.
        if (resultCode == PublishByPartitionDialog.getResultCode()) {
            partitionCallback?.invoke(data?.getSerializableExtra("selectPartition") as TestPaperPartition?)
        }
        // Cleared whatever the result code, so a callback fires at most once.
        partitionCallback = null
    }

    /**
     * Shows a listening, reading or speaking courseware's media and text over this screen; back
     * closes it.
     */
    fun previewCourseware(courseware: Courseware2) {
        // Added over android.R.id.content and onto the back stack, so the back button pops the
        // preview before leaving this screen.
        val fragment = MediaPreviewDialog()
        fragment.arguments = bundleOf("courseware" to courseware)
        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, fragment)
            .addToBackStack(null)
            .commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Emptying the bundle after super means none of the state super saved, such as view or
        // fragment state, reaches a recreated activity.
        outState.clear()
    }

    companion object {
        /**
         * Links choosePartition's request to its result in onActivityResult.
         */
        private const val PARTITION_REQUEST_CODE = 31
    }
}

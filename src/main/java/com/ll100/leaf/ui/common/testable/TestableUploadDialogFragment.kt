/*
 * A dialog that lists the upload manager's pending and finished items in tabs and lets the user
 * start the upload. It takes the UploadManager from the hosting HomeworkAnswerActivity in
 * onViewCreated and rebuilds the pager adapter on each UploadStateEvent from the event bus. It
 * enables the action button whenever the manager's status is not uploading. The status
 * subscription lives as long as the view, and the bus registration as long as the fragment.
 */
package com.ll100.leaf.ui.common.testable

import android.app.Dialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotterknife.bindView
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.ll100.bang_speak.R
import com.ll100.leaf.utils.EventBusRegistrar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class TestableUploadDialogFragment : DialogFragment() {
    lateinit var parentActivity: HomeworkAnswerActivity
    lateinit var uploadManager: UploadManager
    private var statusDisposable: Disposable? = null

    val toolbar: Toolbar? by bindView(R.id.toolbar)
    val toolbarTitle: TextView by bindView(R.id.toolbar_title)
    val tabLayout: TabLayout by bindView(R.id.upload_tab_layout)
    val viewPager: ViewPager by bindView(R.id.viewpager_container)
    val actionButton: MaterialButton by bindView(R.id.homework_start_button)

    private fun refreshAdapter() {
        // Processing and queued values form the first list and finished entries the second; a new
        // adapter is set each time, so the pages show the current snapshot.
        val videos = uploadManager.processing.values + uploadManager.queue.values
        val images = uploadManager.finished.toList()

        viewPager.adapter = UploadPagerAdapter(childFragmentManager, videos, images)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The bus registration spans the whole fragment lifetime and is released in onDestroy.
        EventBusRegistrar.register(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.activity_testable_upload, container, false)
    }

    override fun onDestroyView() {
        // The subscription is recreated in onViewCreated, so it is disposed with each view to
        // avoid touching a destroyed button.
        statusDisposable?.dispose()
        statusDisposable = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEventMainThread(event: UploadStateEvent) {
        refreshAdapter()
        viewPager.adapter?.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This throws ClassCastException if the dialog is hosted by any other activity.
        parentActivity = activity as HomeworkAnswerActivity
        uploadManager = parentActivity.uploadManager
        toolbarTitle.text = "上传答案"
        toolbar?.setNavigationOnClickListener {
            dismiss()
        }
        refreshAdapter()
        tabLayout.setupWithViewPager(viewPager)

        // Enum states are compared by identity, and only the uploading state disables the button.
        statusDisposable = uploadManager.statusObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { actionButton.isEnabled = it !== UploadManager.State.uploading },
                NoopErrorConsumer
            )

        actionButton.setOnClickListener {
            uploadManager.upload(parentActivity)
        }
    }

    /**
     * Drops status-stream errors so they do not reach RxJava's global error handler as unhandled
     * errors.
     */
    object NoopErrorConsumer : Consumer<Throwable> {
        override fun accept(e: Throwable) {}
    }
}

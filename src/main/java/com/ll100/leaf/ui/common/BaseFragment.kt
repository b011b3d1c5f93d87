package com.ll100.leaf.ui.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.ll100.common.layout.LayoutFinder
import com.ll100.leaf.base.BaseActivity3

/**
 * The base of the app's fragments. The view is inflated from the class's @ActivityLayout; the host
 * must be a BaseActivity3.
 *
 * One name per thing. Callers use these names (old name → name to use):
 *   baseActivity, baseActivity(), currentActivity(), hostActivity(), pageActivity → userBaseActivity
 *   currentAccount(), loadAccount() → userBaseActivity.currentAccount();  bucket → userBaseActivity.bucket
 *   setUp, setupViews, initView, onInit, readArguments, onViewCreatedInit, loadData, onLoadData,
 *     setupContent, loadContent, loadRecords, renderContent (the setup hook) → setupViews()
 *     (a fragment that had two of them keeps the second as its own fun and calls it from setupViews)
 *   onShow, onPageShown, onPageReady (page became visible) → onShow()
 *   onPageHidden, onInvisible, onPageStop (page left the screen) → onHide()
 */
abstract class BaseFragment : Fragment() {

    private var shown = false
    private var resumed = false

    val userBaseActivity: BaseActivity3
        get() = requireActivity() as BaseActivity3

    /**
     * Called once the view exists (from onViewCreated).
     */
    open fun setupViews() {
    }

    /**
     * Called when the fragment becomes visible to the user: resumed, not hidden, and the current
     * page of its pager.
     */
    open fun onShow() {
    }

    /**
     * Called when a shown fragment stops being visible.
     */
    open fun onHide() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = LayoutFinder.layoutOf(this) ?: return super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        updateShown()
    }

    override fun onPause() {
        super.onPause()
        resumed = false
        updateShown()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        updateShown()
    }

    @Suppress("DEPRECATION")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        updateShown()
    }

    @Suppress("DEPRECATION")
    private fun updateShown() {
        val visible = resumed && !isHidden && userVisibleHint && view != null
        if (visible == shown) {
            return
        }
        shown = visible
        if (visible) onShow() else onHide()
    }
}

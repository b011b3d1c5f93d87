/*
 * Backs a two-page pager: position 0 uses the waiting list and any other position the uploaded
 * list, for both the fragment and the title, which shows that list's size.
 */
package com.ll100.leaf.ui.common.testable

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Two tabs: the answers still to upload, and the ones already uploaded.
 */
class UploadPagerAdapter(
    fm: FragmentManager,
    private val waiting: List<UploadTask>,
    private val uploaded: List<UploadTask>
) : FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int = 2

    override fun getItem(position: Int): Fragment {
        return UploadFragment.newInstance(if (position == 0) waiting else uploaded)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return if (position == 0) "待上传 (${waiting.size})" else "已上传 (${uploaded.size})"
    }
}

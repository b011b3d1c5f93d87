/*
 * Points the adapter library's load-more footer at this app's layout and at the child views it
 * shows for loading, failure and end.
 */
package com.ll100.leaf.ui.common.widget

import com.ll100.bang_speak.R

class LoadMoreView: com.chad.library.adapter.base.loadmore.LoadMoreView() {
  override fun getLayoutId(): Int = R.layout.load_more_view

  override fun getLoadEndViewId(): Int = R.id.load_more_load_end_view

  override fun getLoadFailViewId(): Int = R.id.load_more_load_fail_view

  override fun getLoadingViewId(): Int = R.id.load_more_loading_view
}

/*
 * Inflates a titled section that shows one caller-supplied layout under the title; each setSection
 * call replaces the title and any content an earlier call added.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.ll100.bang_speak.R
import kotterknife.bindView

class ContentSectionView(context: Context) : LinearLayout(context) {
  init {
    LayoutInflater.from(context).inflate(R.layout.view_content_section, this)
  }

  val titleTextView: TextView by bindView(R.id.title_text)
  val contentLayout: LinearLayout by bindView(R.id.content_layout)

  fun setSection(title: String, content: LinearLayout) {
    titleTextView.text = title
    contentLayout.removeAllViews()
    contentLayout.addView(content)
  }
}

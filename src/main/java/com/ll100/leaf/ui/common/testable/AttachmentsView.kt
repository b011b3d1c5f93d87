/*
 * Shows a horizontally scrolling row of attachments inside an inflated cell layout, and opens the
 * tapped one in ImageDistinctActivity with its fileUrl passed as an intent extra. The layout is
 * inflated in the constructor before attachmentsRecycleView is first read, since that bound view
 * is looked up inside it.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ll100.bang_speak.R
import com.ll100.leaf.model.FileAttachment

import kotterknife.bindView
import org.jetbrains.anko.intentFor

class AttachmentsView: LinearLayout {
  val attachmentsRecycleView: RecyclerView by bindView(R.id.gridView)

  constructor(context: Context) : super(context) {
    val layoutInflater = LayoutInflater.from(context)
    layoutInflater.inflate(R.layout.view_question_attachment_cell, this)
  }

  /**
   * Installs a new adapter and layout manager on each call, so only the latest list is shown.
   */
  fun showAttachments(attachments: List<FileAttachment>) {
    val attachmentAdapter = AttachmentAdapter(getContext(), attachments)
    attachmentsRecycleView.adapter = attachmentAdapter
    attachmentsRecycleView.layoutManager = LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false)
    attachmentAdapter.notifyDataSetChanged()
    // tapping an attachment opens it full-size
    attachmentAdapter.setOnItemClickListener { _, _, i ->
      val attachment = attachments[i]
      getContext().startActivity(getContext().intentFor<ImageDistinctActivity>(
          "fileUrl" to attachment.fileUrl
      ))
    }
  }
}

/*
 * Shows a question's locally stored attachments in a RecyclerView grid. While the question still
 * has room for more attachments, one extra camera cell follows them. A tap on any cell reports the
 * tapped position and the current item count to onItemClicked, and the caller tells an attachment
 * tap from a camera tap.
 */
package com.ll100.leaf.ui.common.testable

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.ll100.bang_speak.R
import com.ll100.leaf.base.BaseActivity3
import com.ll100.leaf.model.FileAttachment

class AttachmentGridAdapter(
    val userBaseActivity: BaseActivity3,
    private val props: QuestionProps,
    private val attachments: MutableList<FileAttachment>,
    val onItemClicked: (Int, Int) -> Unit
) :
    RecyclerView.Adapter<AttachmentGridAdapter.AttachmentViewHolder>() {

    override fun onBindViewHolder(holder: AttachmentViewHolder, i: Int) {
        val imageView = holder.imageView
        if (i < attachments.size) {
            // Attachments here hold local file paths, so each path is turned into a file URI for
            // Glide.
            val fileUri = "file://" + attachments[i].fileUrl
            if (!userBaseActivity.isFinishingOrDestroyed()) {
                userBaseActivity.runOnUiThread { Glide.with(userBaseActivity).load(fileUri).apply(RequestOptions().dontAnimate().centerCrop()).into(imageView) }
            }
        } else {
            imageView.setImageResource(R.drawable.ic_photo_camera)
        }
        imageView.setOnClickListener {
            onItemClicked(i, itemCount)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): AttachmentViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.attachment_grid_item, parent, false)
        return AttachmentViewHolder(view)
    }

    override fun getItemCount(): Int {
        // With maxAttachmentsCount 3, two attachments give three cells, the last being the camera
        // cell, while three attachments give three cells and no camera.
        return if (attachments.size >= props.question.maxAttachmentsCount) attachments.size else attachments.size + 1
    }

    inner class AttachmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.pic_iv)

    }

}

/*
 * Binds each FileAttachment to a list cell by loading its fileUrl into the cell's image view with
 * Glide. The URL first goes through GlideUrlHelper.buildGlideUrl, and the image is center-cropped
 * with no fade-in animation.
 */
package com.ll100.leaf.ui.common.testable

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.FileAttachment
import com.ll100.leaf.utils.GlideUrlHelper

class AttachmentAdapter(private val context: Context, private val attachments: List<FileAttachment>) :
    BaseQuickAdapter<FileAttachment, BaseViewHolder>(R.layout.view_attachment_cell_item, attachments){

    override fun convert(holder: BaseViewHolder, attachment: FileAttachment) {
        val view = holder.itemView.findViewById<ImageView>(R.id.pic_iv)
        val glideUrl = GlideUrlHelper.buildGlideUrl(attachment.fileUrl)

        Glide.with(context).load(glideUrl).apply(RequestOptions().dontAnimate().centerCrop()).into(view)
    }

}

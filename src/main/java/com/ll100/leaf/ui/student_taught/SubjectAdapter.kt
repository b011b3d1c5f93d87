/*
 * Binds subject cards with the name, the description and a poster image loaded with Glide from a
 * URL built by GlideUrlHelper. A tap on the card passes the subject to onItemClicked.
 */
package com.ll100.leaf.ui.student_taught

import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Subject
import com.ll100.leaf.utils.GlideUrlHelper

class SubjectAdapter(
    subjects: MutableList<Subject>,
    val onItemClicked: (subject: Subject) -> Unit
) : BaseQuickAdapter<Subject, BaseViewHolder>(R.layout.item_study_subject, subjects) {
    override fun convert(holder: BaseViewHolder, subject: Subject) {
        with(holder.itemView) {
            val subjectItemName = findViewById<TextView>(R.id.subject_item_name)
            subjectItemName.text = subject.name

            val subjectCover = findViewById<ImageView>(R.id.subject_item_cover)
            // Every subject must have a posterUrl; otherwise !! throws a NullPointerException
            // while the row is bound.
            val posterUrl = subject.posterUrl!!
            val glideUrl = GlideUrlHelper.buildGlideUrl(posterUrl)
            // Inside with, context is the item view's own context, so Glide is tied to that view's
            // context.
            Glide.with(context).load(glideUrl).into(subjectCover)

            val subjectItemDescription = findViewById<TextView>(R.id.subject_item_description)
            subjectItemDescription.text = subject.description

            val subjectCardView = findViewById<CardView>(R.id.card_view)
            // The click target is the card view rather than the whole item view.
            subjectCardView.setOnClickListener {
                onItemClicked(subject)
            }
        }
    }
}

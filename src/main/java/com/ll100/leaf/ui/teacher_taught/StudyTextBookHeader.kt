/*
 * A header for a textbook overview. It inflates its layout, caches only the published-count view,
 * and looks up the other views on each call. It fills in the courseware total, the published
 * count, the schoolbook volume name, and the textbook's name, description and cover image. The
 * cover is loaded by Glide from a URL built by GlideUrlHelper.
 */
package com.ll100.leaf.ui.teacher_taught

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.ll100.bang_speak.R
import com.ll100.leaf.model.Schoolbook
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.utils.GlideUrlHelper

class StudyTextBookHeader(context: Context?, attrs: AttributeSet?): RelativeLayout(context, attrs) {
    /**
     * Looked up once in init, while the other text and image views are found again on every call.
     */
    var finishedCountText: TextView
    init {
        LayoutInflater.from(context).inflate(R.layout.study_text_book_header, this)
        finishedCountText = findViewById(R.id.study_text_book_finished_count)
    }

    fun setCoursewareCount(size: Int) {
        val totalCountText = findViewById(R.id.study_text_book_total_count) as TextView
        totalCountText.text = "总课件数: $size"
    }

    fun setPublishedCount(size: Int) {
        finishedCountText.text = "已布置数: $size"
    }

    fun bindSchoolbook(schoolbook: Schoolbook) {
        val schoolbookText = findViewById(R.id.study_text_book_schoolbook) as TextView
        schoolbookText.text = schoolbook.volumeName
    }

    fun bindTextbook(textbook: Textbook) {
        val imageView = findViewById(R.id.study_textbook_image) as ImageView
        val nameTextView = findViewById(R.id.study_text_book_name) as TextView
        val descriptionTextView = findViewById(R.id.study_text_book_description) as TextView
        // The cover URL goes through GlideUrlHelper before Glide loads it into imageView with this
        // view's context.
        var glideUrl = GlideUrlHelper.buildGlideUrl(textbook.coverUrl)
        Glide.with(context).load(glideUrl).into(imageView)
        nameTextView.text = textbook.name
        descriptionTextView.text = textbook.description

    }
}

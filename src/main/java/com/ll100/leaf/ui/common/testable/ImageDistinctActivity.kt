package com.ll100.leaf.ui.common.testable

import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.ll100.leaf.base.BaseActivity

/**
 * A picture (extra "fileUrl") shown on its own, fitted to the screen; a tap closes it.
 */
class ImageDistinctActivity : BaseActivity() {
    override fun loadData(savedInstanceState: Bundle?) {
        super.loadData(savedInstanceState)
        val imageView = ImageView(this)
        imageView.setBackgroundColor(Color.BLACK)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.setOnClickListener { finish() }
        setContentView(imageView)
        Glide.with(this).load(intent.getStringExtra("fileUrl")).into(imageView)
    }
}

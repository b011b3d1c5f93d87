/*
 * Shows a numeric rating as five star images, each empty, half or full. setRating loads the three
 * star drawables, and applyRating places them using thresholds spaced 10 apart.
 */
package com.ll100.leaf.ui.common.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.ll100.bang_speak.R
import kotterknife.bindView
import java.math.BigDecimal

class RatingView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    val ratingStar1: ImageView by bindView(R.id.rating_1)
    val ratingStar2: ImageView by bindView(R.id.rating_2)
    val ratingStar3: ImageView by bindView(R.id.rating_3)
    val ratingStar4: ImageView by bindView(R.id.rating_4)
    val ratingStar5: ImageView by bindView(R.id.rating_5)

    init {
        // The layout must be inflated into this view before any star is read, because bindView
        // looks the stars up among this view's children.
        LayoutInflater.from(context).inflate(R.layout.ratingbar_view, this)
    }

    fun setRating(rate: BigDecimal) {
        val half = ContextCompat.getDrawable(context, R.drawable.ic_star_half)!!
        val fill = ContextCompat.getDrawable(context, R.drawable.ic_star_fill)!!
        val empty = ContextCompat.getDrawable(context, R.drawable.ic_star_empty)!!

        applyRating(rate, half, fill, empty)
    }

    fun applyRating(
        rate: BigDecimal,
        halfDrawable: Drawable,
        fillDrawable: Drawable,
        emptyDrawable: Drawable
    ) {
        // Every star is reset first, so stars from an earlier, higher rating don't stay lit.
        ratingStar1.setImageDrawable(emptyDrawable)
        ratingStar2.setImageDrawable(emptyDrawable)
        ratingStar3.setImageDrawable(emptyDrawable)
        ratingStar4.setImageDrawable(emptyDrawable)
        ratingStar5.setImageDrawable(emptyDrawable)

        // Star n turns half at 10n−5 and full at 10n+5, and each fill check runs after its half
        // check so it overrides it. Example: 62 gives three full stars and an empty fourth, and 70
        // makes the fourth half. Below 5 all stars stay empty, and at 95 or above all are full.
        if (rate >= BigDecimal(5)) {
            ratingStar1.setImageDrawable(halfDrawable)
        }
        if (rate >= BigDecimal(15)) {
            ratingStar1.setImageDrawable(fillDrawable)
        }
        if (rate >= BigDecimal(25)) {
            ratingStar2.setImageDrawable(halfDrawable)
        }
        if (rate >= BigDecimal(35)) {
            ratingStar2.setImageDrawable(fillDrawable)
        }
        if (rate >= BigDecimal(45)) {
            ratingStar3.setImageDrawable(halfDrawable)
        }
        if (rate >= BigDecimal(55)) {
            ratingStar3.setImageDrawable(fillDrawable)
        }
        if (rate >= BigDecimal(65)) {
            ratingStar4.setImageDrawable(halfDrawable)
        }
        if (rate >= BigDecimal(75)) {
            ratingStar4.setImageDrawable(fillDrawable)
        }
        if (rate >= BigDecimal(85)) {
            ratingStar5.setImageDrawable(halfDrawable)
        }
        if (rate >= BigDecimal(95)) {
            ratingStar5.setImageDrawable(fillDrawable)
        }
    }
}

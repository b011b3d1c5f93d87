/*
 * Draws a scrolling bar graph of volume samples above a baseline at three quarters of the view's
 * height. Each sample becomes a vertical segment 4 pixels to the right of the one before it. The
 * canvas is then shifted left by 4 pixels per sample, so newer bars stay near the middle while
 * older ones move off to the left.
 */
package com.ll100.leaf.ui.common.speakable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import org.jetbrains.anko.dip

class VisualizerView(context: Context, attrs: AttributeSet) : View(context, attrs) {
	private val paint: Paint = Paint()
	/**
	 * Grows by one entry on each addVolume call and is emptied only by reset.
	 */
	private val volumes = ArrayList<Double>()
	private var points: FloatArray? = null

	init {
		this.paint.isAntiAlias = true
		this.paint.isAntiAlias = true
		this.paint.color = Color.parseColor("#9B9B9B")
	}

	fun reset() {
		// The clearing is posted, so it runs on the view's thread after any queued volume
		// additions.
		this.post(object : Runnable {
			override fun run() {
				volumes.clear()
				points = null
				invalidate()
			}
		})
	}

	fun addVolume(volume: Double) {
		volumes.add(volume)
		invalidate()
	}

	override fun onDraw(canvas: Canvas) {
		super.onDraw(canvas)

		if (volumes.isEmpty()) {
			return
		}

		// Each volume takes one line segment of four coordinates, two segments of room per volume
		if (points == null || (points?.size ?: 0) < volumes.size * 4 * 2) {
			// Doubling the room means the array is rebuilt only after the number of samples has
			// doubled.
			points = FloatArray(volumes.size * 4 * 2)
		}

		val height = height.toFloat()
		val width = width.toFloat()

		for (index in 0..volumes.size - 2) {
			this.points!![index * 8] = 0.47f * width + index * 4
			// Each bar rises from the baseline by the volume converted from dip to pixels.
			this.points!![index * 8 + 1] = 3 * height / 4 - context.dip(volumes[index].toFloat())
			this.points!![index * 8 + 2] = 0.47f * width + index * 4
			this.points!![index * 8 + 3] = 3 * height / 4
		}

		paint.setStrokeWidth(2f)
		canvas.drawLine(width, 3 * height / 4, 0f, 3 * height / 4, paint);

		// With 10 samples, the bar at index 8 sits at 0.47 width plus 32 pixels, then is shifted
		// 40 pixels left, so it lands 8 pixels left of 0.47 width.
		canvas.translate(-4f * volumes.size, 0f)
		paint.setStrokeWidth(3f)
		canvas.drawLines(points!!, paint);
	}
}

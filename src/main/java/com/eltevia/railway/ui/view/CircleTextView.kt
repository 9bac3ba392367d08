package com.eltevia.railway.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A TextView drawn on a filled circle, used as the issue status badge. setSolid sets the circle's
 * colour.
 */
class CircleTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }

    fun setSolid(color: String) {
        setSolid(Color.parseColor(color))
    }

    fun setSolid(color: Int) {
        circlePaint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = minOf(width, height) / 2f
        canvas.drawCircle(width / 2f, height / 2f, radius, circlePaint)
        super.onDraw(canvas)
    }
}

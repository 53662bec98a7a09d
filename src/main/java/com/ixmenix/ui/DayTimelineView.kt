package com.ixmenix.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.ixmenix.R
import com.ixmenix.schedule.BlockingWindow
import java.time.LocalTime

/** One day's 24 hours, left to right, with each blocking window's span drawn over the free time. */
class DayTimelineView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var windows: List<BlockingWindow> = emptyList()

    fun setWindows(windows: List<BlockingWindow>) {
        this.windows = windows
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        paint.color = context.getColor(R.color.lmp_free)
        canvas.drawRect(0f, 0f, w, h, paint)
        paint.color = context.getColor(R.color.lmp_blocked)
        for (window in windows) {
            // A window that ends at or before its start runs to midnight on its own day.
            val end = if (window.end <= window.start) MINUTES_PER_DAY else minutes(window.end)
            canvas.drawRect(w * minutes(window.start) / MINUTES_PER_DAY, 0f, w * end / MINUTES_PER_DAY, h, paint)
        }
        paint.color = context.getColor(R.color.lmp_tick)
        for (hour in 0..24) {
            val x = w * hour / 24
            // Every sixth hour mark runs the full height.
            canvas.drawLine(x, if (hour % 6 == 0) 0f else h / 2, x, h, paint)
        }
    }

    private fun minutes(t: LocalTime) = t.hour * 60f + t.minute

    private companion object {
        const val MINUTES_PER_DAY = 24 * 60f
    }
}

/*
 * Room row holding a blocking window as a day number and two minute-of-day counts, converted to
 * and from the BlockingWindow domain type.
 */
package com.ixmenix.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.ixmenix.schedule.BlockingWindow
import java.time.DayOfWeek
import java.time.LocalTime

@Entity(tableName = "windows")
data class WindowEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val dayOfWeek: Int,          // 1=MON..7=SUN
    val startMinutes: Int,       // minutes from midnight
    val endMinutes: Int,
) {
    /**
     * Minutes times 60 give the second of day, so 90 becomes 01:30; a value of 1440 or more
     * throws.
     */
    fun toDomain(): BlockingWindow = BlockingWindow(
        DayOfWeek.of(dayOfWeek),
        LocalTime.ofSecondOfDay(startMinutes * 60L),
        LocalTime.ofSecondOfDay(endMinutes * 60L),
    )
    companion object {
        // Seconds are dropped, so 08:15:45 is stored as 495.
        fun fromDomain(w: BlockingWindow) = WindowEntity(
            dayOfWeek = w.day.value,
            startMinutes = w.start.hour * 60 + w.start.minute,
            endMinutes = w.end.hour * 60 + w.end.minute,
        )
    }
}

/*
 * Room access to the windows table: read every row, insert one and get its row id, delete one, or
 * empty the table.
 */
package com.ixmenix.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ScheduleDao {
    @Query("SELECT * FROM windows")
    fun getAll(): List<WindowEntity>

    @Insert
    fun insert(window: WindowEntity): Long

    @Delete
    fun delete(window: WindowEntity)

    @Query("DELETE FROM windows")
    fun clear()
}

/*
 * Lists, inserts and wipes HistoryFindNumberEntity rows in historyFindNumberTable.
 */
package com.ralledor.mobile.tracker.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralledor.mobile.tracker.db.entity.HistoryFindNumberEntity

@Dao
interface SearchHistoryDAO {
    /**
     * Newest first.
     */
    @Query("select * from historyFindNumberTable order by time DESC")
    fun getHistory(): List<HistoryFindNumberEntity>

    /**
     * The entity key autogenerates, so an entity whose _id is null always gets a new row; REPLACE
     * matters only when _id is set.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(data: HistoryFindNumberEntity)

    @Query("delete from historyFindNumberTable")
    fun clearHistory()
}

/*
 * Reads, bulk-inserts and wipes stored location points in userLocationHistory, filtered by member
 * and timestamp range.
 */
package com.ralledor.mobile.tracker.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralledor.mobile.tracker.data.response.LocationItem

@Dao
interface LocationHistoryDAO {
    /**
     * Newest first. Both bounds are inclusive.
     */
    @Query("select * from userLocationHistory where member_id=:memberId and ts between :startDate and :endDate order by ts DESC")
    fun getUserLocationHistory(memberId: String, startDate : Long, endDate : Long):List<LocationItem>

    /**
     * Gives the largest recid stored for one member, e.g. 42 when that member has rows with recid
     * 40, 41 and 42.
     */
    @Query("select max(recid) from userLocationHistory where member_id=:memberId")
    fun getLatestRecId(memberId: String):Int

    /**
     * REPLACE lets a point whose key is already stored overwrite the existing row rather than
     * abort the whole batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(userLocationHistory:List<LocationItem>)

    @Query("delete from userLocationHistory")
    fun deleteUserLocationHistory()
}

/*
 * Reads, bulk-writes and wipes the CircleResponseData rows stored in circleMember.
 */
package com.ralledor.mobile.tracker.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.ralledor.mobile.tracker.data.response.CircleResponseData

@Dao
interface CircleDAO {
    @Query("select * from circleMember")
    fun getCircleMembers():List<CircleResponseData>

    /**
     * REPLACE overwrites any stored member whose primary key matches an incoming one instead of
     * failing the batch.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(circleUsers:List<CircleResponseData>)

    @Query("delete from circleMember")
    fun deleteCircleMembers()
}

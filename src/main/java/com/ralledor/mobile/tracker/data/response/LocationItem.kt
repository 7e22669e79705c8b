package com.ralledor.mobile.tracker.data.response

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room treats an id of 0 as unset on insert and assigns a new key.
 */
@Entity(tableName = "userLocationHistory")
data class LocationItem(@PrimaryKey(autoGenerate = true) val id:Long, var member_id:String? = null, val recid:Int, val latitude:String, val longitude:String, val geo_address:String, val ts:String)

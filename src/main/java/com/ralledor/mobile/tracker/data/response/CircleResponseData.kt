/*
 * Defines the Room entity stored in the circleMember table, with one row per member keyed by
 * member_id.
 */
package com.ralledor.mobile.tracker.data.response

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "circleMember")
data class CircleResponseData(
        @PrimaryKey val member_id: String,
        val name: String,
        val phone_number: String,
        val country_code: String,
        val latitude: String,
        val longitude: String,
        val geo_address: String,
        val loc_time: Long,
        val battery: String,
        val battery_status: String,
        val wifi_ssid: String,
        val carrier: String,
        val status: String,
        val sharing_allowed: String
)

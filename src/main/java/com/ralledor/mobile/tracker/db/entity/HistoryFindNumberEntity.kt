/*
 * Describes one row of historyFindNumberTable. Every data column is nullable, and Room assigns the
 * integer key on insert.
 */
package com.ralledor.mobile.tracker.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * A null time sorts last in getHistory, since SQLite treats NULL as smallest and the query orders
 * DESC.
 */
@Entity(tableName = "historyFindNumberTable")
data class HistoryFindNumberEntity(
    val name: String?,
    val type: String?,
    val firstName: String?,
    val lastName: String?,
    val time: Long?,
    val numberCountryCodeISO: String?,
    val number: String?,
    val image: String?,
    val address: String?,
    val carrier: String?,
    val education: String?,
    val relationShip: String?,
    val lat: Double?,
    val lon: Double?
) : Serializable {
    // Declared outside the constructor so it is left out of equals/hashCode/copy
    @PrimaryKey(autoGenerate = true)
    var _id: Int? = null
}

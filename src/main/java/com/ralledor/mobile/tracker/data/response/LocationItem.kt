package com.ralledor.mobile.tracker.data.response

/**
 * member_id is the only mutable field and defaults to null, so it can be set after construction.
 * Coordinates are kept as strings and must be parsed before any arithmetic.
 */
data class LocationItem(val id:Long, var member_id:String? = null, val recid:Int, val latitude:String, val longitude:String, val geo_address:String, val ts:String)

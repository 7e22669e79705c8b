/*
 * Holds a latitude and longitude pair, both kept as strings rather than numbers.
 */
package com.ralledor.mobile.tracker.data.response

import java.io.Serializable

data class GeoResponseData(
        val latitude: String,
        val longitude: String
) : Serializable

/*
 * Serializable location search result; geo and country may be null, while city, state and zip are
 * required.
 */
package com.ralledor.mobile.tracker.data.response

import java.io.Serializable

data class SearchLocationResponseData( val city:String, val geo: GeoResponseData?,
                                    val country:String?,
                                    val state:String, val zip:String ):Serializable

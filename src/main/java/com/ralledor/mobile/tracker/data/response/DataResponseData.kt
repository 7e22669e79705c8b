/*
 * Holds one lookup record with a required address and name, and every nested detail object
 * nullable.
 */
package com.ralledor.mobile.tracker.data.response

import java.io.Serializable

/**
 * Serializing an instance also serializes its non-null nested objects.
 */
data class DataResponseData (
	val address: String,
	val carrier: CarrierResponseData?,
	val carrier_o: CarrierOResponseData?,
	val expanded_name: ExpandedNameResponseData?,
	val image: ImageResponseData?,
	val line_provider: LineProviderResponseData?,
	val location: SearchLocationResponseData?,
	val name: String,
	val profile: ProfileResponseData?
) : Serializable

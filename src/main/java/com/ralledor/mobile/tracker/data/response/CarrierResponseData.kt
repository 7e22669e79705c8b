/*
 * Pairs a String id with a String name, the same shape as CarrierOResponseData.
 */
package com.ralledor.mobile.tracker.data.response

import java.io.Serializable

data class CarrierResponseData(
        val id: String,
        val name: String
) : Serializable

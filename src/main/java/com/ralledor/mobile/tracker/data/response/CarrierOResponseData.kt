/*
 * Pairs a String id with a String name in a Serializable data class.
 */
package com.ralledor.mobile.tracker.data.response

import java.io.Serializable

data class CarrierOResponseData(
        val id: String,
        val name: String
) : Serializable

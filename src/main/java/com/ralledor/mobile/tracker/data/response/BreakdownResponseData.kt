/*
 * Holds eight Double values, one per named field, in a Serializable data class that compares and
 * copies by value.
 */
package com.ralledor.mobile.tracker.data.response

import java.io.Serializable

data class BreakdownResponseData (
        val address : Double,
        val carrier : Double,
        val carrier_0 : Double,
        val image : Double,
        val line_provider : Double,
        val location : Double,
        val name : Double,
        val profile : Double
) : Serializable

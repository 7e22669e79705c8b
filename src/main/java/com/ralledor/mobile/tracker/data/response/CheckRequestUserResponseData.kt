/*
 * Pairs an Int personId with its personDetails String, one entry of CheckRequestResponseData's
 * list.
 */
package com.ralledor.mobile.tracker.data.response

data class CheckRequestUserResponseData(
        val personId: Int,
        val personDetails: String)

/*
 * Carries a number lookup result: optional record and pricing, required note and type, plus error,
 * message and a Boolean status that override PHPResponse's properties.
 */
package com.ralledor.mobile.tracker.data.response

import java.io.Serializable

data class FindNumberResponseData(
        val data: DataResponseData?,
        val note: String,
        val pricing: PricingResponseData?,
        val type: String,
        override val error: Int,
        override val message: String?,
        override val status: Boolean
) : PHPResponse(), Serializable

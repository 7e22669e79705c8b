/*
 * Supplies concrete error, message and status values for the PHPResponse base type.
 */
package com.ralledor.mobile.tracker.data.response

data class VerifyOTPResponseData(
    override val error: Int,
    override val message: String,
    override val status: Int
) : PHPResponse()

/*
 * Carries a list of CheckRequestUserResponseData entries plus the error, nullable message and
 * status fields overridden from PHPResponse.
 */
package com.ralledor.mobile.tracker.data.response

import java.util.ArrayList

data class CheckRequestResponseData(
        val usersArray: ArrayList<CheckRequestUserResponseData>,
        override val error: Int,
        override val message: String?,
        override val status: Int
) : PHPResponse()

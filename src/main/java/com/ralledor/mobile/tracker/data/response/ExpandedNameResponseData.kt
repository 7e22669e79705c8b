/*
 * Holds a first and a last name, both required strings.
 */
package com.ralledor.mobile.tracker.data.response

import java.io.Serializable

data class ExpandedNameResponseData(
        val first: String,
        val last: String
) : Serializable

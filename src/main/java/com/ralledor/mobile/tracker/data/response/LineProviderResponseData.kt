/*
 * Holds a line provider's name and ocn, both required strings.
 */
package com.ralledor.mobile.tracker.data.response

import java.io.Serializable

data class LineProviderResponseData(
        val name: String,
        val ocn: String
) : Serializable

/*
 * Holds an error code, an optional message and a status stored as an integer.
 */
package com.ralledor.mobile.tracker.data.response

data class DefaultPHPResponse (
        val error: Int,
        val message: String?,
        val status: Int
)

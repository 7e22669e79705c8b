/*
 * Holds four required strings for the cover, large, med and small image variants.
 */
package com.ralledor.mobile.tracker.data.response

import java.io.Serializable

data class ImageResponseData(
        val cover: String,
        val large: String,
        val med: String,
        val small: String
) : Serializable

/*
 * Serializable price total with an optional breakdown, which may be null.
 */
package com.ralledor.mobile.tracker.data.response

import java.io.Serializable

data class PricingResponseData ( val breakdown:BreakdownResponseData?, val total:Double ): Serializable

/*
 * Converts dp to pixels using this view's screen density; at density 2, 8dp gives 16.
 */
package com.ralledor.mobile.tracker.extensions

import android.util.TypedValue
import android.view.View

fun View.getSizeDP(dp: Float) : Float{
	return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
}

/*
 * Shorthand setters for view visibility and enabled state; disable also dims the view to 40%
 * opacity, and enable restores it.
 */
package com.ralledor.mobile.tracker.extensions

import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.disable(){
    isEnabled = false
    alpha = 0.4f
}

fun View.enable(){
    isEnabled = true
    alpha = 1f
}

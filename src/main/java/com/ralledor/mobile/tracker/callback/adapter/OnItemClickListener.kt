/*
 * Callback that a list adapter uses to report taps and long presses by item position.
 */
package com.ralledor.mobile.tracker.callback.adapter

interface OnItemClickListener {
    fun onAdapterItemClick(pos: Int)
    fun onAdapterItemLongClick(pos: Int)
}

package com.ralledor.mobile.tracker.utils

/**
 * An unsuccessful HTTP answer, carrying its status message.
 */
class ResponseThrowable(message: String) : Throwable(message)

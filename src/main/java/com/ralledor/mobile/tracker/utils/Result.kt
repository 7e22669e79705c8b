package com.ralledor.mobile.tracker.utils

/**
 * The state of one request handed to an observer: loading, its data on success, or the failure
 * text.
 */
class Result<T> {
    var dataStatus: DataStatus? = null
    var data: T? = null
    var errorMessage: String? = null
    var phoneNumber: String? = null

    fun loading(): Result<T> {
        dataStatus = DataStatus.LOADING
        return this
    }

    fun success(data: T?, phoneNumber: String? = null): Result<T> {
        dataStatus = DataStatus.SUCCESS
        this.data = data
        this.phoneNumber = phoneNumber
        return this
    }

    /**
     * responseCode is the HTTP status, or -1 when there was none.
     */
    fun failure(responseCode: Int, responseMessage: String): Result<T> {
        dataStatus = DataStatus.FAILURE
        errorMessage = responseMessage
        return this
    }

    enum class DataStatus {
        LOADING,
        SUCCESS,
        FAILURE
    }
}

/*
 * Holds three LiveData containers for lists of circle, location and check-request response data,
 * which other code can post to and observe. The given Context is kept as a property.
 */
package com.ralledor.mobile.tracker.network.repository

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.ralledor.mobile.tracker.data.response.CheckRequestUserResponseData
import com.ralledor.mobile.tracker.data.response.CircleResponseData
import com.ralledor.mobile.tracker.data.response.LocationResponseData

class ApiRepository(val context: Context) {
    val liveDataCircle :MutableLiveData<ArrayList<CircleResponseData>>
    val liveDataLocations :MutableLiveData<ArrayList<LocationResponseData>>
    val liveDataCheckRequest :MutableLiveData<ArrayList<CheckRequestUserResponseData>>

    /**
     * Each container is created with no value set, so observers receive nothing until a list is
     * posted.
     */
    init {
        liveDataCircle = MutableLiveData<ArrayList<CircleResponseData>>()
        liveDataLocations = MutableLiveData<ArrayList<LocationResponseData>>()
        liveDataCheckRequest = MutableLiveData<ArrayList<CheckRequestUserResponseData>>()
    }
}

/*
 * When Firebase issues a new push token, it is always saved to preferences. If a user is stored,
 * the token and device details are then uploaded to the API. The upload runs on the IO scheduler,
 * and only failures are reported, as a long Toast on the main thread.
 */
package com.ralledor.mobile.tracker.service

import android.os.Build
import android.widget.Toast
import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs
import com.ralledor.mobile.tracker.network.api.MTrackerAPI
import com.google.firebase.messaging.FirebaseMessagingService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.inject
import retrofit2.Response

class MTrackerFCMService: FirebaseMessagingService(),KoinComponent {

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        val prefs: MTrackerPrefs by inject()
        // The token is saved before the user check, so it is kept even when no user is stored. The
        // device_token below is read back from this saved value.
        prefs.savePushNotificationsToken(newToken)
        val user = prefs.getUser()
        if (user == null) {
            return
        }
        val mTrackerAPI: MTrackerAPI by inject()

        val jsonObject = JSONObject()
        jsonObject.put("device_token", prefs.getPushNotificationsToken())
        jsonObject.put("system_name", Build.BOARD)
        jsonObject.put("device_name", "${Build.BRAND} ${Build.MODEL}")
        jsonObject.put("system_modal", Build.DEVICE)
        jsonObject.put("system_version", Build.VERSION.RELEASE)
        // Device details are sent as a single-element JSON array
        val jsonArr = "["+jsonObject.toString()+"]"
        // Callbacks are observed on the main thread because they show Toasts.
        mTrackerAPI.putDeviceDetails(user.recid!!, user.userid!!, jsonArr)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableSingleObserver<Response<ResponseBody>>() {
                override fun onSuccess(t: Response<ResponseBody>) {
                    // An HTTP error status still arrives in onSuccess, so the response is checked
                    // here. Transport failures go to onError instead.
                    if (!t.isSuccessful) {
                        Toast.makeText(this@MTrackerFCMService.applicationContext, t.errorBody()?.string()!!, Toast.LENGTH_LONG).show()
                    }
                }

                override fun onError(e: Throwable) {
                    Toast.makeText(this@MTrackerFCMService.applicationContext, e.toString(), Toast.LENGTH_LONG).show()
                }
            })
    }
}

/*
 * Invites a friend by phone number. The number is first sent to the parse endpoint, and the invite
 * is then sent with the stored user's ids plus the parsed country code and number. Both requests
 * run on the io scheduler and the result is delivered on the main thread. The outcome is reported
 * through inviteFriendLiveData as loading, then a single success or failure per call. The
 * subscription is registered through addDisposable.
 */
package com.ralledor.mobile.tracker.ui.number_tracker_details.viewmodel

import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.ralledor.mobile.tracker.base.BaseViewModel
import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs
import com.ralledor.mobile.tracker.data.response.DefaultPHPResponse
import com.ralledor.mobile.tracker.db.MTrackerDB
import com.ralledor.mobile.tracker.network.api.MTrackerAPI
import com.ralledor.mobile.tracker.utils.Result
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class NumberTrackerDetailsActivityViewModel(
        application: Application,
        private val apiService: MTrackerAPI,
        private val prefs: MTrackerPrefs,
        private val db: MTrackerDB
) : BaseViewModel(application) {

    val inviteFriendLiveData by lazy { MutableLiveData<Result<Any>>() }

    fun parsePhoneAndInviteFriend(friendName: String, countryCode: String, phoneNumber: String) {

        inviteFriendLiveData.postValue(Result<Any>().loading())

        // The user is read once before the requests. A null user, recid or userid throws inside
        // flatMap, and so do missing parse fields. Each of these ends in onError rather than
        // crashing.
        val userData = prefs.getUser()
        addDisposable(apiService.parsePhone(countryCode, phoneNumber)
                .subscribeOn(Schedulers.io())
                .flatMap { response ->
                    apiService.inviteFriend(
                            userData?.recid!!,
                            userData.userid!!,
                            friendName,
                            response.body()?.country_code!!,
                            response.body()?.phone_number!!
                    )
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableSingleObserver<Response<DefaultPHPResponse>>() {
                    override fun onSuccess(t: Response<DefaultPHPResponse>) {
                        // Any HTTP status other than 200 becomes a failure carrying that status
                        // and message.
                        if(t.code() != 200) {
                            inviteFriendLiveData.postValue(Result<Any>().failure(t.code(), t.message()))
                        } else {
                            val response = t.body();
                            // Success needs a body with error 0. A 200 response with an empty body
                            // or a non-zero error still fails, but it reports code 200 and the
                            // HTTP message, not the server's error.
                            if(response != null && response.error == 0) {
                                inviteFriendLiveData.postValue(Result<Any>().success(null))
                            } else {
                                inviteFriendLiveData.postValue(Result<Any>().failure(t.code(), t.message()))
                            }
                        }
                    }

                    // Network errors and null-assertion exceptions end here as a failure with code
                    // -1 and the exception text.
                    override fun onError(e: Throwable) {
                        inviteFriendLiveData.postValue(Result<Any>().failure(-1, e.toString()))
                    }

                }))
    }
}

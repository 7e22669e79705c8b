/*
 * Runs the two-step login against the API with RxJava. Each call posts a loading state, runs the
 * request on the io scheduler, and handles the result on the main thread. The result goes to one
 * of two places: the response body to its own LiveData, or an error ViewState. The signIn body is
 * meant to come back as verifyOTP's userData, which is written to prefManager only after the code
 * is accepted. Each subscription is handed to addDisposable.
 */
package com.ralledor.mobile.tracker.ui.login.viewmodel

import android.annotation.SuppressLint
import android.app.Application
import androidx.lifecycle.MutableLiveData
import com.ralledor.mobile.tracker.MTrackerApp
import com.ralledor.mobile.tracker.R
import com.ralledor.mobile.tracker.base.BaseViewModel
import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs
import com.ralledor.mobile.tracker.data.response.SignInResponseData
import com.ralledor.mobile.tracker.data.response.VerifyOTPResponseData
import com.ralledor.mobile.tracker.network.api.MTrackerAPI
import com.ralledor.mobile.tracker.utils.ViewState
import com.ralledor.mobile.tracker.utils.ViewState.ViewStateLoading.LOADING_OFF
import com.ralledor.mobile.tracker.utils.ViewState.ViewStateLoading.LOADING_VIEW
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class LoginActivityViewModelImpl(
    application: Application,
    private val apiService: MTrackerAPI,
    private val prefManager: MTrackerPrefs
) :
    BaseViewModel(application),
    LoginActivityViewModel {
    /**
     * Receives a body only when the response was 2xx, non-null and had error == 0, so observers
     * never see a rejected sign-in here.
     */
    val signInLiveData = MutableLiveData<SignInResponseData>()
    val verifyOTPLiveData = MutableLiveData<VerifyOTPResponseData>()

    @SuppressLint("CheckResult")
    override fun signIn(name: String, codeCountry: String, phoneNumber: String) {
        // Every outcome below posts LOADING_OFF, so the indicator shown here is cleared on
        // success, on rejection and on exceptions.
        viewStateLiveData.postValue(ViewState(LOADING_VIEW))
        val disposable = apiService.signIn(
            "YOUR_API_KEY",
            name,
            codeCountry,
            phoneNumber
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableSingleObserver<Response<SignInResponseData>>() {
                override fun onSuccess(t: Response<SignInResponseData>) {
                    // HTTP non-2xx, an empty body, and a nonzero error field all count as failure.
                    // Only Error == 0 reaches the success branch, and failures show the same
                    // generic message.
                    if (!t.isSuccessful || t.body() == null || t.body()?.error != 0) {
                        // The text comes from a string resource rather than from the response, so
                        // HTTP errors and server-side error codes look the same to the user.
                        viewStateLiveData.postValue(
                            ViewState(
                                LOADING_OFF,
                                true,
                                (getApplication() as MTrackerApp).getString(R.string.response_failure)
                            )
                        )
                    } else {
                        signInLiveData.postValue(t.body())
                        viewStateLiveData.postValue(ViewState(LOADING_OFF))
                    }
                }

                // Reached for exceptions that produce no Response at all, such as I/O failures.
                // The raw exception text is shown here, unlike the localized message in onSuccess.
                override fun onError(e: Throwable) {
                    viewStateLiveData.postValue(
                        ViewState(
                            LOADING_OFF,
                            true,
                            e.toString()
                        )
                    )
                }

            })
        addDisposable(disposable)
    }

    @SuppressLint("CheckResult")
    override fun verifyOTP(recId: String, userId: String, otp: String, userData: SignInResponseData?) {
        viewStateLiveData.postValue(ViewState(LOADING_VIEW))
        val disposable = apiService.verifyOTP(
            recId,
            userId,
            otp
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableSingleObserver<Response<VerifyOTPResponseData>>() {
                override fun onSuccess(t: Response<VerifyOTPResponseData>) {
                    // A null userData is treated as a failure even when the server accepted the
                    // code, and every failure here shows the invalid-code message, HTTP errors
                    // included.
                    if (!t.isSuccessful || userData == null || t.body() == null || t.body()?.error != 0) {
                        viewStateLiveData.postValue(
                            ViewState(
                                LOADING_OFF,
                                true,
                                (getApplication() as MTrackerApp).getString(R.string.invalid_otp_code)
                            )
                        )
                    } else {
                        // The user is saved before the body is posted, and only on this branch, so
                        // a rejected code never overwrites stored user data.
                        prefManager.saveUser(userData)
                        verifyOTPLiveData.postValue(t.body())
                        viewStateLiveData.postValue(ViewState(LOADING_OFF))
                    }
                }

                // As in signIn, exceptions bypass the invalid-code message and show the exception
                // text.
                override fun onError(e: Throwable) {
                    viewStateLiveData.postValue(
                        ViewState(
                            LOADING_OFF,
                            true,
                            e.toString()
                        )
                    )
                }
            })
        // Registered like the signIn subscription, so both requests can be in flight at once under
        // the same view model.
        addDisposable(disposable)
    }
}

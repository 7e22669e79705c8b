/*
 * Handles the settings screen's two account actions and reports their results through LiveData.
 * Signing out clears the local location-history and circle-member tables and the stored
 * preferences on the io scheduler, then posts true to liveDataSignOut on the main thread. Deleting
 * the account posts a loading state, then calls the API with the stored user's ids. It turns the
 * reply into a ViewState on viewStateLiveData that either hides the loader or carries an error
 * message. Each subscription is passed to addDisposable.
 */
package com.ralledor.mobile.tracker.ui.settings.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.ralledor.mobile.tracker.base.BaseViewModel
import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs
import com.ralledor.mobile.tracker.data.response.DefaultPHPResponse
import com.ralledor.mobile.tracker.db.MTrackerDB
import com.ralledor.mobile.tracker.network.api.MTrackerAPI
import com.ralledor.mobile.tracker.utils.ViewState
import com.ralledor.mobile.tracker.utils.ViewState.ViewStateLoading

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

class SettingsActivityViewModel(
        application: Application,
        private val prefs: MTrackerPrefs,
        private val apiService: MTrackerAPI,
        private val mDB: MTrackerDB
) : BaseViewModel(application){

    /**
     * Created on first access. It only ever receives true, because signOut emits nothing else.
     */
    val liveDataSignOut by lazy { MutableLiveData<Boolean>() }

    fun signOut() {
        // Both deletes and the preference clear run in this order inside the Single, so all of
        // them execute on the io thread.
        val disposable: Disposable = Single.create<Boolean> {

            mDB.locationHistoryDao().deleteUserLocationHistory()
            mDB.circleDao().deleteCircleMembers()

            prefs.clear()

            // Reached only after all three clearing steps return. If any of them throws,
            // Single.create sends the exception to onError and nothing is posted.
            it.onSuccess(true)

        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableSingleObserver<Boolean>() {
                    override fun onSuccess(t: Boolean) {
                        liveDataSignOut.postValue(t)
                    }

                    // A failed sign-out is only printed, so observers of liveDataSignOut get no
                    // value.
                    override fun onError(e: Throwable) {
                        e.printStackTrace()
                    }

                })

        addDisposable(disposable)
    }

    fun deleteAccount() {

        // Shows the modal loader before the request is made.
        viewStateLiveData.postValue(ViewState(ViewStateLoading.LOADING_MODAL, false, null))
        val user = prefs.getUser()
        // Needs a stored user with a non-null recid and userid, otherwise !! throws here before
        // any request starts.
        addDisposable(apiService.deleteAccount(user?.recid!!, user.userid!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableSingleObserver<Response<DefaultPHPResponse>>() {
                override fun onSuccess(t: Response<DefaultPHPResponse>) {
                    // A 2xx reply can still carry a server-side failure, so the body's error code
                    // decides: 0 means deleted, anything else rejected with a message.
                    if (t.isSuccessful && t.body()?.error == 0) {
                        // Unlike signOut, only the preferences are cleared here, and the database
                        // tables are kept.
                        prefs.clear()
                        viewStateLiveData.postValue(ViewState(ViewStateLoading.LOADING_OFF, false, null))
                    } else if (t.isSuccessful) {
                        // Covers a 2xx reply whose body error code is not 0, or whose body is
                        // missing. For example, error 1 shows the body's message, and a null body
                        // gives a null message.
                        viewStateLiveData.postValue(ViewState(
                            viewStateLoading = ViewStateLoading.LOADING_OFF,
                            hasError = true,
                            errorMessage = t.body()?.message
                        ))
                    } else if (!t.isSuccessful) {
                        // A non-2xx reply uses the raw error body text as the message.
                        viewStateLiveData.postValue(
                            ViewState(
                                viewStateLoading = ViewStateLoading.LOADING_OFF,
                                hasError = true,
                                errorMessage = t.errorBody()?.string()
                            )
                        )
                    }
                }

                // Failures that produce no Response end here, and the exception's toString becomes
                // the message.
                override fun onError(e: Throwable) {
                    viewStateLiveData.postValue(ViewState(
                        viewStateLoading = ViewStateLoading.LOADING_OFF,
                        hasError = true,
                        errorMessage = "$e"
                    ))
                }

            }))

    }
}

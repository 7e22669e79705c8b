/*
 * Drives the main screen's data: it polls the circle members every 30 seconds and pending
 * invitations every 5 minutes, and runs one-shot requests to delete a member, approve or deny an
 * invitation, upload device details and invite a friend. Circle results are cached through the
 * circle DAO, and the list shown to observers is always read back from that cache. Every outcome
 * is reported as a ViewState on viewStateLiveData, tagged with a loading mode and sometimes a
 * source; lists travel on liveDataCircle and liveDataInvitations. onResume starts both polls and
 * onPause disposes them. Each request reads the stored user and force-unwraps recid and userid.
 */
package com.ralledor.mobile.tracker.ui.main.viewmodel

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.lifecycle.MutableLiveData
import com.ralledor.mobile.tracker.MTrackerApp
import com.ralledor.mobile.tracker.R
import com.ralledor.mobile.tracker.base.BaseViewModel
import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs
import com.ralledor.mobile.tracker.data.response.CheckRequestUserResponseData
import com.ralledor.mobile.tracker.data.response.CircleResponseData
import com.ralledor.mobile.tracker.data.response.DefaultPHPResponse
import com.ralledor.mobile.tracker.db.MTrackerDB
import com.ralledor.mobile.tracker.network.api.MTrackerAPI
import com.ralledor.mobile.tracker.utils.ViewState
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Response
import java.util.concurrent.TimeUnit

/**
 * apiService makes every network call, prefs supplies the stored user and push token, and mDB
 * supplies the circle DAO used as the local cache.
 */
class MainViewModel(
    application: Application,
    private val apiService: MTrackerAPI,
    private val prefs: MTrackerPrefs,
    val mDB: MTrackerDB
) : BaseViewModel(application) {

    /**
     * Holds the latest circle list delivered by the polling observer; it is created lazily on
     * first access.
     */
    val liveDataCircle by lazy { MutableLiveData<ArrayList<CircleResponseData>>() }
    /**
     * Handle to the running circle poll, kept so a repeat getCircle call or onPause can stop it
     * before another starts.
     */
    private var disposableCircle: Disposable? = null
    /**
     * initialDelay is in seconds before the first fetch: with the default 0, fetches run at 0, 30
     * and 60 s; with 10 they run at 10, 40 and 70 s.
     */
    fun getCircle(initialDelay: Long = 0) {
        viewStateLiveData.postValue(
            ViewState(
                ViewState.ViewStateLoading.LOADING_MODAL
            )
        )
        // The user is read once and captured by the polling lambda. A null user or id throws
        // inside the flatMap; that is an Exception, so it lands in the onExceptionResumeNext
        // fallback below.
        val user = prefs.getUser()
        // Disposing the previous subscription stops two polls from running at once and writing the
        // cache concurrently.
        if (disposableCircle != null && !disposableCircle!!.isDisposed) {
            disposableCircle!!.dispose()
        }
        // Poll the circle every 30 seconds
        disposableCircle =
            Observable.interval(initialDelay, 30, TimeUnit.SECONDS).flatMap {
                // Each tick issues one request. Because flatMap merges results, a response slower
                // than 30 s can overlap with the next tick.
                apiService.getCircle(
                    user!!.recid!!,
                    user.userid!!
                ).toObservable()
            }
                .flatMap { response ->
                    Observable.create<List<CircleResponseData>> { emitter ->
                        if (response.isSuccessful) {
                            // The loading indicator is switched off before the cache is rewritten,
                            // so it clears even if the DAO work throws.
                            viewStateLiveData.postValue(
                                ViewState(
                                    ViewState.ViewStateLoading.LOADING_OFF,
                                    source = ViewState.ViewStateLoadingSource.CIRCLE
                                )
                            )
                            // Delete runs before insert, so the cache is replaced wholesale;
                            // reversing the order would wipe the fresh rows. A null body makes the
                            // force-unwrap throw, which sends the stream to the fallback.
                            mDB.circleDao().deleteCircleMembers()
                            mDB.circleDao().insertAll(response.body()!!)
                            // Emits what the DAO returns after the insert, so observers see the
                            // stored rows, not the raw response. The emitter never completes,
                            // which is harmless because interval never completes either.
                            emitter.onNext(mDB.circleDao().getCircleMembers())
                        } else {
                            // On an HTTP error nothing is emitted, so liveDataCircle keeps its
                            // previous list while the error body text is reported.
                            val state = ViewState(
                                ViewState.ViewStateLoading.LOADING_OFF,
                                true,
                                response.errorBody()?.string(),
                                null,
                                ViewState.ViewStateLoadingSource.CIRCLE
                            )
                            viewStateLiveData.postValue(state)
                        }
                    }
                }
                // On failure, fall back to the cached circle members
                .onExceptionResumeNext {
                    // The same no-connection message is posted whatever Exception caused the
                    // switch, including a parse or DAO failure.
                    viewStateLiveData.postValue(
                        ViewState(
                            ViewState.ViewStateLoading.LOADING_OFF,
                            true,
                            (getApplication() as MTrackerApp).getString(R.string.no_internet_connection),
                            source = ViewState.ViewStateLoadingSource.CIRCLE
                        )
                    )
                    // Emits the cached members. After this switch the interval source is no longer
                    // subscribed, so no further polls happen until getCircle is called again.
                    it.onNext(mDB.circleDao().getCircleMembers())

                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object : DisposableObserver<List<CircleResponseData>>() {

                    override fun onComplete() {
                    }

                    // The cast succeeds only if the list is an ArrayList at runtime. The following
                    // state clears the error flag for the CIRCLE source.
                    override fun onNext(response: List<CircleResponseData>) {
                        liveDataCircle.postValue(response as ArrayList<CircleResponseData>?)
                        viewStateLiveData.postValue(
                            ViewState(
                                ViewState.ViewStateLoading.LOADING_OFF,
                                false,
                                null,
                                null,
                                ViewState.ViewStateLoadingSource.CIRCLE
                            )
                        )
                    }

                    // Only reached for throwables that onExceptionResumeNext does not take over,
                    // or for failures inside the fallback.
                    override fun onError(e: Throwable) {
                        viewStateLiveData.postValue(
                            ViewState(
                                ViewState.ViewStateLoading.LOADING_OFF,
                                true,
                                e.toString(),
                                null,
                                ViewState.ViewStateLoadingSource.CIRCLE
                            )
                        )
                    }
                })

        // The handle is kept in the field for targeted disposal and also registered through
        // addDisposable.
        addDisposable(disposableCircle!!)
    }


    /**
     * Runs one delete request. Success needs both an HTTP success and body error equal to 0. Every
     * outcome is tagged DELETE_MEMBER, and the circle list is not refreshed here.
     */
    fun deleteMember(memberId: String) {
        viewStateLiveData.postValue(
            ViewState(
                ViewState.ViewStateLoading.LOADING_MODAL,
                false,
                null
            )
        )
        val user = prefs.getUser()
        val disposable = apiService.deleteMember(
            user!!.recid!!,
            user.userid!!,
            memberId
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableSingleObserver<Response<DefaultPHPResponse>>() {
                override fun onSuccess(response: Response<DefaultPHPResponse>) {
                    if (response.isSuccessful) {
                        // error 0 reports success; error 1 reports the body's message; a null body
                        // compares null with 0, which is false, so the error branch posts a null
                        // message.
                        if (response.body()?.error == 0) {
                            viewStateLiveData.postValue(
                                ViewState(
                                    ViewState.ViewStateLoading.LOADING_OFF,
                                    false,
                                    null,
                                    null,
                                    ViewState.ViewStateLoadingSource.DELETE_MEMBER
                                )
                            )
                        } else {
                            viewStateLiveData.postValue(
                                ViewState(
                                    ViewState.ViewStateLoading.LOADING_OFF,
                                    true,
                                    response.body()?.message,
                                    null,
                                    ViewState.ViewStateLoadingSource.DELETE_MEMBER
                                )
                            )
                        }
                    } else {
                        // HTTP failure: the raw error body is reported as the message.
                        viewStateLiveData.postValue(
                            ViewState(
                                ViewState.ViewStateLoading.LOADING_OFF,
                                true,
                                response.errorBody()?.string(),
                                null,
                                ViewState.ViewStateLoadingSource.DELETE_MEMBER
                            )
                        )
                    }

                }

                override fun onError(e: Throwable) {
                    viewStateLiveData.postValue(
                        ViewState(
                            ViewState.ViewStateLoading.LOADING_OFF,
                            true,
                            e.toString(),
                            null,
                            ViewState.ViewStateLoadingSource.DELETE_MEMBER
                        )
                    )
                }
            })
        addDisposable(disposable)
    }

    /**
     * Only the two polls are stopped; one-shot requests already in flight keep running.
     */
    override fun onPause() {
        super.onPause()
        if (disposableCheckInvitations != null && !disposableCheckInvitations!!.isDisposed) {
            disposableCheckInvitations!!.dispose()
        }
        if (disposableCircle != null && !disposableCircle!!.isDisposed) {
            disposableCircle!!.dispose()
        }
    }

    /**
     * Both polls restart with no delay, so each resume fetches at once.
     */
    override fun onResume() {
        super.onResume()
        getCircle()
        checkInvitations()
    }

    /**
     * Posts no loading state first; every outcome is SILENT with no source. memberId serves both
     * as the request id and as the notification id to cancel.
     */
    fun denyInvitation(memberId: Int) {

        val user = prefs.getUser()

        val disposable = apiService.denyRequest(
            user!!.recid!!,
            user.userid!!,
            memberId.toString()
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableSingleObserver<Response<DefaultPHPResponse>>() {
                override fun onSuccess(response: Response<DefaultPHPResponse>) {
                    // Success here is keyed on status equal to 1, unlike deleteMember's error
                    // check. Example: status 0 with error 1 reports the body message; status 0
                    // with error 0 falls to the last branch, where errorBody is null for a
                    // successful response, so an error with a null message is posted.
                    if (response.isSuccessful && response.body()?.status == 1) {
                        val mNotificationManager =
                            (getApplication() as MTrackerApp).getSystemService(
                                Context.NOTIFICATION_SERVICE
                            ) as NotificationManager
                        // Removes the notification posted under this member's id, but only after
                        // the server confirms.
                        mNotificationManager.cancel(memberId)
                        viewStateLiveData.postValue(
                            ViewState(
                                ViewState.ViewStateLoading.SILENT,
                                false,
                                null
                            )
                        )
                    } else if (response.body()?.error == 1) {
                        viewStateLiveData.postValue(
                            ViewState(
                                ViewState.ViewStateLoading.SILENT,
                                true,
                                response.body()?.message
                            )
                        )
                    } else {
                        viewStateLiveData.postValue(
                            ViewState(
                                ViewState.ViewStateLoading.SILENT,
                                true,
                                response.errorBody()?.string()
                            )
                        )
                    }

                }

                // Uses e.message, which can be null, whereas the circle and delete paths use
                // e.toString().
                override fun onError(e: Throwable) {
                    viewStateLiveData.postValue(
                        ViewState(
                            ViewState.ViewStateLoading.SILENT,
                            true,
                            e.message
                        )
                    )
                }
            })
        addDisposable(disposable)
    }

    /**
     * Same flow and status and error checks as denyInvitation, but every outcome is tagged
     * APPROVE_INVITATION.
     */
    fun approveInvitation(memberId: Int) {
        val user = prefs.getUser()

        val disposable = apiService.approveRequest(
            user!!.recid!!,
            user.userid!!,
            memberId.toString()
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableSingleObserver<Response<DefaultPHPResponse>>() {
                override fun onSuccess(response: Response<DefaultPHPResponse>) {
                    if (response.isSuccessful && response.body()?.status == 1) {
                        val mNotificationManager =
                            (getApplication() as MTrackerApp).getSystemService(
                                Context.NOTIFICATION_SERVICE
                            ) as NotificationManager
                        mNotificationManager.cancel(memberId)
                        viewStateLiveData.postValue(
                            ViewState(
                                ViewState.ViewStateLoading.SILENT,
                                false,
                                null, null,
                                source = ViewState.ViewStateLoadingSource.APPROVE_INVITATION
                            )
                        )
                    } else if (response.body()?.error == 1) {
                        viewStateLiveData.postValue(
                            ViewState(
                                ViewState.ViewStateLoading.SILENT,
                                true,
                                response.body()?.message, null,
                                source = ViewState.ViewStateLoadingSource.APPROVE_INVITATION
                            )
                        )
                    } else {
                        viewStateLiveData.postValue(
                            ViewState(
                                ViewState.ViewStateLoading.SILENT,
                                true,
                                response.errorBody()?.string(), null,
                                source = ViewState.ViewStateLoadingSource.APPROVE_INVITATION
                            )
                        )
                    }

                }

                override fun onError(e: Throwable) {
                    viewStateLiveData.postValue(
                        ViewState(
                            ViewState.ViewStateLoading.SILENT,
                            true,
                            e.message,
                            null,
                            source = ViewState.ViewStateLoadingSource.APPROVE_INVITATION
                        )
                    )
                }
            })
        addDisposable(disposable)
    }

    private var disposableCheckInvitations: Disposable? = null
    /**
     * Holds the latest invitation list; a successful response with a null body is posted as null.
     */
    val liveDataInvitations by lazy { MutableLiveData<ArrayList<CheckRequestUserResponseData>>() }
    /**
     * Polls immediately, then every 5 minutes. There is no fallback operator here, so the first
     * network failure ends the stream through onError and polling stops until this is called
     * again.
     */
    fun checkInvitations() {
        viewStateLiveData.postValue(
            ViewState(
                ViewState.ViewStateLoading.SILENT,
                false,
                null
            )
        )
        val user = prefs.getUser()
        // Stops any earlier invitation poll so only one runs.
        if (disposableCheckInvitations != null && !disposableCheckInvitations!!.isDisposed) {
            disposableCheckInvitations!!.dispose()
        }

        // Poll for pending invitations every 5 minutes
        disposableCheckInvitations =
            Observable.interval(0, 5, TimeUnit.MINUTES).flatMap {
                apiService.checkRequest(
                    user!!.recid!!,
                    user.userid!!

                ).toObservable()
            }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object :
                    DisposableObserver<Response<ArrayList<CheckRequestUserResponseData>>>() {
                    override fun onComplete() {

                    }

                    override fun onNext(response: Response<ArrayList<CheckRequestUserResponseData>>) {
                        if (response.isSuccessful) {
                            // The try covers only the two postValue calls; a parsing failure
                            // happens earlier and reaches onError instead.
                            try {
                                liveDataInvitations.postValue(response.body())
                                viewStateLiveData.postValue(
                                    ViewState(
                                        ViewState.ViewStateLoading.SILENT,
                                        false,
                                        null
                                    )
                                )
                            } catch (e: Exception) {
                                viewStateLiveData.postValue(
                                    ViewState(
                                        ViewState.ViewStateLoading.SILENT,
                                        true,
                                        e.message
                                    )
                                )
                            }

                        } else {
                            // An HTTP error leaves the previous invitation list in place.
                            viewStateLiveData.postValue(
                                ViewState(
                                    ViewState.ViewStateLoading.SILENT,
                                    true,
                                    response.errorBody()?.string()
                                )
                            )
                        }

                    }

                    // After this call the poll has ended, as noted above.
                    override fun onError(e: Throwable) {
                        viewStateLiveData.postValue(
                            ViewState(
                                ViewState.ViewStateLoading.SILENT,
                                true,
                                e.message
                            )
                        )
                    }
                })
        addDisposable(disposableCheckInvitations!!)
    }

    /**
     * Uploads device details once. Success posts nothing beyond the initial SILENT state; only
     * failures are reported.
     */
    fun putDeviceDetails() {
        viewStateLiveData.postValue(
            ViewState(
                ViewState.ViewStateLoading.SILENT,
                false,
                null
            )
        )
        val user = prefs.getUser()
        // Builds one JSON object; below it is wrapped in brackets to send a one-element array
        // string, for example [{"device_token":"t","system_name":...}].
        val data = JSONObject()
        data.put("device_token", prefs.getPushNotificationsToken())
        // Field names and Build values are paired exactly as written: system_name gets Build.BOARD
        // and system_modal gets Build.DEVICE.
        data.put("system_name", Build.BOARD)
        data.put("device_name", Build.BRAND + " " + Build.MODEL)
        data.put("system_modal", Build.DEVICE)
        data.put("system_version", Build.VERSION.RELEASE)

        val disposable = apiService.putDeviceDetails(
            user!!.recid!!,
            user.userid!!,
            "[$data]"
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableSingleObserver<Response<ResponseBody>>() {
                override fun onSuccess(response: Response<ResponseBody>) {
                    if (!response.isSuccessful) {
                        // The error body is force-unwrapped, so a null error body throws inside
                        // this callback instead of posting a state.
                        viewStateLiveData.postValue(
                            ViewState(
                                ViewState.ViewStateLoading.SILENT,
                                true,
                                response.errorBody()?.string()!!,
                                null
                            )
                        )
                    }
                }

                // Network or conversion failures post the exception's toString as the message.
                override fun onError(e: Throwable) {
                    viewStateLiveData.postValue(
                        ViewState(
                            ViewState.ViewStateLoading.SILENT,
                            true,
                            e.toString(),
                            null
                        )
                    )
                }
            })
        addDisposable(disposable)
    }

    /**
     * Chains two requests on the io scheduler: the phone is parsed first, then the invite is sent
     * with the parsed country code and number.
     */
    fun parsePhoneAndInviteFriend(friendName: String, countryCode: String, phoneNumber: String) {
        viewStateLiveData.postValue(
            ViewState(
                ViewState.ViewStateLoading.LOADING_MODAL,
                false,
                null
            )
        )
        val user = prefs.getUser()
        // Normalize the phone number first, then send the invite with the parsed values
        val disposable = apiService.parsePhone(
            countryCode,
            phoneNumber
        ).subscribeOn(Schedulers.io())
            .flatMap {
                // Both parsed fields are force-unwrapped, so a failed parse response with a null
                // body throws here and the chain ends in onError.
                apiService.inviteFriend(
                    user!!.recid!!,
                    user.userid!!,
                    friendName,
                    it.body()?.country_code!!,
                    it.body()?.phone_number!!
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableSingleObserver<Response<DefaultPHPResponse>>() {
                override fun onSuccess(response: Response<DefaultPHPResponse>) {
                    // Only code 200 counts as success here, not any 2xx; a 201 posts the error
                    // string followed by the code.
                    if (response.code() != 200) {
                        viewStateLiveData.postValue(
                            ViewState(
                                ViewState.ViewStateLoading.LOADING_OFF,
                                true,
                                (getApplication() as MTrackerApp).getString(R.string.error) + " " + response.code()
                            )
                        )
                    } else {
                        if (response.body()?.error == 0) {
                            // The confirmation text goes in the fourth argument with source
                            // SENT_INVITATION so the screen can show it.
                            viewStateLiveData.postValue(
                                ViewState(
                                    ViewState.ViewStateLoading.LOADING_OFF,
                                    false,
                                    null,
                                    (getApplication() as MTrackerApp).getString(R.string.invite_sent),
                                    ViewState.ViewStateLoadingSource.SENT_INVITATION
                                )
                            )
                        } else {
                            // A 200 response whose body error is not 0, or whose body is null,
                            // reports the body's message.
                            viewStateLiveData.postValue(
                                ViewState(
                                    ViewState.ViewStateLoading.LOADING_OFF,
                                    true,
                                    response.body()?.message
                                )
                            )
                        }
                    }
                }

                // Also catches failures from the parse step and from the force-unwraps in the
                // flatMap.
                override fun onError(e: Throwable) {
                    viewStateLiveData.postValue(
                        ViewState(
                            ViewState.ViewStateLoading.LOADING_OFF,
                            true,
                            e.toString()
                        )
                    )
                }
            })
        addDisposable(disposable)
    }
}

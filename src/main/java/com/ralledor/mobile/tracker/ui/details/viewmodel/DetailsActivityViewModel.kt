/*
 * Loads, filters and deletes a member's location data and reports each step through
 * viewStateLiveData and liveDataLocationFiltered. Every method first posts LOADING_MODAL, runs its
 * work on the io scheduler, then posts LOADING_OFF on the main thread with an error flag.
 * getLocations sends the member's latest stored record id to the API, stores the rows that come
 * back, then reads today's rows from the local database. filterByDate reads only the local
 * database, and deleteMember only calls the API. Each subscription is handed to addDisposable.
 */
package com.ralledor.mobile.tracker.ui.details.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.ralledor.mobile.tracker.base.BaseViewModel
import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs
import com.ralledor.mobile.tracker.data.response.DefaultPHPResponse
import com.ralledor.mobile.tracker.data.response.LocationItem
import com.ralledor.mobile.tracker.db.MTrackerDB
import com.ralledor.mobile.tracker.network.api.MTrackerAPI
import com.ralledor.mobile.tracker.utils.ViewState

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Calendar

import retrofit2.Response

class DetailsActivityViewModel(
        application: Application,
        private val prefs: MTrackerPrefs,
        private val apiService: MTrackerAPI,
        val mDB: MTrackerDB
) : BaseViewModel(application) {

    /**
     * Holds the list shown for the member: today's rows after getLocations, or the caller's chosen
     * range after filterByDate.
     */
    val liveDataLocationFiltered = MutableLiveData<ArrayList<LocationItem>>()


    /**
     * The DAO is queried in epoch seconds: each calendar's milliseconds are divided by 1000 with
     * integer division, so 1,700,000,000,999 ms becomes 1,700,000,000. The bounds are used exactly
     * as given, so the caller decides whether the range covers whole days.
     */
    fun filterByDate(memberId: String, calendarStart: Calendar, calendarEnd: Calendar) {
        viewStateLiveData.postValue(ViewState(ViewState.ViewStateLoading.LOADING_MODAL))
        val obs: Disposable =
                Single.create<ArrayList<LocationItem>> { emitter ->
                    val data = mDB.locationHistoryDao().getUserLocationHistory(memberId, calendarStart.timeInMillis / 1000, calendarEnd.timeInMillis / 1000) as ArrayList<LocationItem>
                    emitter.onSuccess(data)

                }.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(object    : DisposableSingleObserver<ArrayList<LocationItem>>() {
                            override fun onSuccess(t: ArrayList<LocationItem>) {
                                liveDataLocationFiltered.postValue(t)
                                viewStateLiveData.postValue(ViewState(ViewState.ViewStateLoading.LOADING_OFF, false, null))
                            }

                            override fun onError(e: Throwable)
                            {
                                // Any exception thrown by the query ends loading with the error
                                // flag set and no message, and liveDataLocationFiltered keeps its
                                // previous list.
                                viewStateLiveData.postValue(ViewState(ViewState.ViewStateLoading.LOADING_OFF, true, null))
                            }


                        })
        addDisposable(obs)
    }


    /**
     * Needs a stored user with recid and userid, which are forced non-null before any request is
     * built. Every result is tagged DELETE_MEMBER so observers can tell it apart from other view
     * states.
     */
    fun deleteMember(memberId: String)
    {
        viewStateLiveData.postValue(ViewState(ViewState.ViewStateLoading.LOADING_MODAL))
        val user = prefs.getUser()
        val obsDeleteMember = apiService.deleteMember(user?.recid!!, user.userid!!, memberId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object    : DisposableSingleObserver<Response<DefaultPHPResponse>>() {
                    override fun onSuccess(t: Response<DefaultPHPResponse>) {
                        if (t.isSuccessful)
                        {
                            // Success needs both an HTTP success and a body whose error is 0. A
                            // missing body or a nonzero error reports the body's message, which is
                            // null when the body is missing.
                            if (t.body() != null && t.body()!!.error == 0)
                            {
                                viewStateLiveData.postValue(ViewState(ViewState.ViewStateLoading.LOADING_OFF, false, null, null, ViewState.ViewStateLoadingSource.DELETE_MEMBER))
                            }
                            else
                            {
                                viewStateLiveData.postValue(ViewState(ViewState.ViewStateLoading.LOADING_OFF, true, t.body()?.message, null, ViewState.ViewStateLoadingSource.DELETE_MEMBER))
                            }
                        }
                        else
                        {
                            // A non-2xx HTTP status reports the raw error body text as the
                            // message.
                            viewStateLiveData.postValue(ViewState(ViewState.ViewStateLoading.LOADING_OFF, true, t.errorBody()?.string(), null, ViewState.ViewStateLoadingSource.DELETE_MEMBER))
                        }
                    }

                    override fun onError(e: Throwable) {
                        // Transport or parsing failures report the exception's text.
                        viewStateLiveData.postValue(ViewState(ViewState.ViewStateLoading.LOADING_OFF, true, e.toString(), null, ViewState.ViewStateLoadingSource.DELETE_MEMBER))
                    }

                })
        addDisposable(obsDeleteMember)
    }

    fun getLocations(memberId: String)
    {
        viewStateLiveData.postValue(ViewState(ViewState.ViewStateLoading.LOADING_MODAL, false, null))

        val user = prefs.getUser()
        // The latest record id is emitted once and the source never completes, so one onNext
        // drives exactly one API request. The id is sent to the API as a string.
        val obsLocations = Observable.create<Int> { emitter -> emitter.onNext(mDB.locationHistoryDao().getLatestRecId(memberId)) }

                .flatMap { latestRecId ->
                    apiService.getLocation(user!!.recid!!, user.userid!!, memberId, latestRecId.toString()).toObservable()
                }
                .flatMap { response ->
                    Observable.create<ArrayList<LocationItem>> { emitter ->
                        if (response.isSuccessful)
                        {
                            // Only the first element of the response body is read; rows are stored
                            // only when its status is "1", and an empty location list skips the
                            // insert but still queries the day. Any other answer falls back below.
                            if (response.body()?.get(0)?.status == "1")
                            {
                                // A missing body or location list throws here. That is an
                                // Exception, so it also ends in the local fallback.
                                if (response.body()?.get(0)?.location?.size!! > 0) {
                                    // Rows are tagged with the memberId passed to this call before
                                    // insertAll, so each stored row carries it.
                                    response.body()?.get(0)?.location!!.forEach { e -> e.member_id = memberId }
                                    mDB.locationHistoryDao().insertAll(response.body()?.get(0)?.location!!)
                                }
                                // The window runs from 00:00:00.000 to 23:59:59.999 of the current
                                // day in the device's default time zone. After division, the end
                                // second keeps 59 and drops the .999.
                                val calendarStart = Calendar.getInstance().apply {
                                    set(Calendar.HOUR_OF_DAY, 0)
                                    set(Calendar.MINUTE, 0)
                                    set(Calendar.SECOND, 0)
                                    set(Calendar.MILLISECOND, 0)
                                }
                                val calendarEnd = Calendar.getInstance().apply {
                                    set(Calendar.HOUR_OF_DAY, 23)
                                    set(Calendar.MINUTE, 59)
                                    set(Calendar.SECOND, 59)
                                    set(Calendar.MILLISECOND, 999)
                                }
                                // Emits all of today's stored rows for the member, not only the
                                // ones just inserted.
                                emitter.onNext(mDB.locationHistoryDao().getUserLocationHistory(memberId, calendarStart.timeInMillis / 1000, calendarEnd.timeInMillis / 1000) as ArrayList<LocationItem>)
                            }
                            else emitter.onError(Exception("status ${response.body()?.get(0)?.status}"))
                        }
                        else emitter.onError(Exception(response.message()))
                    }
                }
                // On failure, fall back to today's locally stored history
                .onExceptionResumeNext(ObservableSource<ArrayList<LocationItem>> { emitter ->

                    val calendarStart = Calendar.getInstance().apply {
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }
                    // The same day window as above. onExceptionResumeNext only catches Exceptions,
                    // so an Error skips this fallback and reaches onError below.
                    val calendarEnd = Calendar.getInstance().apply {
                        set(Calendar.HOUR_OF_DAY, 23)
                        set(Calendar.MINUTE, 59)
                        set(Calendar.SECOND, 59)
                        set(Calendar.MILLISECOND, 999)
                    }
                    // Cached rows are emitted as a normal result, so a failed sync never sets the
                    // error flag.
                    emitter.onNext(mDB.locationHistoryDao().getUserLocationHistory(memberId, calendarStart.timeInMillis / 1000, calendarEnd.timeInMillis / 1000) as ArrayList<LocationItem>)
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(object    : DisposableObserver<ArrayList<LocationItem>>() {
                    override fun onNext(t: ArrayList<LocationItem>) {
                        liveDataLocationFiltered.postValue(t)
                        // Posts LOADING_OFF without an error flag or message, so a synced result
                        // and a cached fallback look the same to observers.
                        viewStateLiveData.postValue(ViewState(ViewState.ViewStateLoading.LOADING_OFF))
                    }

                    override fun onError(e: Throwable)
                    {
                        // Only reached when the fallback itself fails or a non-Exception throwable
                        // passes it.
                        viewStateLiveData.postValue(ViewState(ViewState.ViewStateLoading.LOADING_OFF, true, e.toString()))
                    }

                    // Neither the synced path nor the fallback ever completes, so this is not
                    // expected to run.
                    override fun onComplete() {

                    }


                })
        // Registers the subscription with addDisposable, as the other two methods do.
        addDisposable(obsLocations)
    }
}

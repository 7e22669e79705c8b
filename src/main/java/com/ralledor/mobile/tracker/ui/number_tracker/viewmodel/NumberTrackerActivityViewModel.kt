/*
 * Looks up a phone number and keeps a local history of the lookups. findNumber normalizes the
 * input with parsePhone, then queries findNumber using the returned country code and number. It
 * builds a HistoryFindNumberEntity from the reply, inserts it through the search history DAO and
 * posts loading, success or failure to findNumberResponseLiveData. getHistory and clearHistory
 * read or wipe the same DAO on the io scheduler and report to historyFindNumberLiveData, so a
 * cleared history reaches observers as an empty list.
 */
package com.ralledor.mobile.tracker.ui.number_tracker.viewmodel

import android.app.Application

import androidx.lifecycle.MutableLiveData

import com.ralledor.mobile.tracker.MTrackerApp
import com.ralledor.mobile.tracker.R
import com.ralledor.mobile.tracker.base.BaseViewModel
import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs
import com.ralledor.mobile.tracker.db.MTrackerDB
import com.ralledor.mobile.tracker.db.entity.HistoryFindNumberEntity
import com.ralledor.mobile.tracker.network.api.MTrackerAPI
import com.ralledor.mobile.tracker.utils.ResponseThrowable
import com.ralledor.mobile.tracker.utils.Result

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.observers.DisposableSingleObserver
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

class NumberTrackerActivityViewModel(
    application: Application,
    private val apiService: MTrackerAPI,
    private val prefs: MTrackerPrefs,
    private val db: MTrackerDB
) : BaseViewModel(application) {

    /**
     * Created on first access; holds the state of the most recent lookup.
     */
    val findNumberResponseLiveData by lazy { MutableLiveData<Result<HistoryFindNumberEntity>>() }
    val historyFindNumberLiveData by lazy {
        MutableLiveData<Result<ArrayList<HistoryFindNumberEntity>>>()
    }

    /**
     * countryCode is stored exactly as given, but the number stored and reported is the one
     * parsePhone returns.
     */
    fun findNumber(countryCode: String, phoneNumber: String) {
        // Holds the raw input until the first flatMap replaces it with the normalized number that
        // onSuccess later reports.
        var numberPhone = phoneNumber

        // The second request starts only after parsePhone emits. An error from either call reaches
        // onError, including the exception thrown when a null body makes the !! fail.
        addDisposable(apiService.parsePhone(countryCode, phoneNumber).flatMap { response ->
            numberPhone = response.body()?.country_code + response.body()?.phone_number!!
            apiService.findNumber(response.body()?.country_code + response.body()?.phone_number!!)
        }.flatMap { base ->
            return@flatMap Single.create<HistoryFindNumberEntity> { emitter ->
                if (base.isSuccessful) {
                    // Reached only when isSuccessful is true.
                    val body = base.body()!!

                    // Joins address, city, state, country and zip into one line
                    var address: String? = ""
                    body.data?.address?.let { s ->
                        address += s
                    }
                    // A part gets a ", " separator only when something comes before it, so an
                    // address missing its first part does not start with a comma.
                    body.data?.location?.city?.let { s ->
                        address += if (address!!.isNotEmpty()) ", $s" else s
                    }
                    body.data?.location?.state?.let { s ->
                        address += if (address!!.isNotEmpty()) ", $s" else s
                    }
                    body.data?.location?.country?.let { s ->
                        address += if (address!!.isNotEmpty()) ", $s" else s
                    }
                    // For example, address "1 Main St", city "Springfield" and zip "12345" join to
                    // "1 Main St, Springfield (12345)", and a zip alone gives "(12345)".
                    body.data?.location?.zip?.let { s ->
                        address += if (address!!.isNotEmpty()) " ($s)" else "($s)"
                    }
                    // An entity with no address parts stores null rather than an empty string.
                    address = if (address!!.isEmpty()) null else address
                    // The arguments are positional and must follow the entity constructor's order.
                    // The timestamp records when the lookup finished.
                    val entity = HistoryFindNumberEntity(
                        body.data?.name,
                        body.type.capitalize(),
                        body.data?.expanded_name?.first,
                        body.data?.expanded_name?.last,
                        System.currentTimeMillis(),
                        countryCode,
                        numberPhone,
                        body.data?.image?.med,
                        address,
                        body.data?.carrier?.name,
                        body.data?.profile?.edu,
                        body.data?.profile?.relationship,
                        body.data?.location?.geo?.latitude?.toDouble(),
                        body.data?.location?.geo?.longitude?.toDouble()
                    )
                    // The insert runs on the io thread before onSuccess, so the stored history
                    // already holds this entry when observers receive the result.
                    db.searchHistoryDao().insert(entity)
                    emitter.onSuccess(entity)
                } else {
                    // A non-successful HTTP reply carries its status message in a
                    // ResponseThrowable, which onError shows without changing it.
                    emitter.onError(ResponseThrowable(base.message()))
                }
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Loading is posted at subscription time, before either request runs.
                findNumberResponseLiveData.postValue(Result<HistoryFindNumberEntity>().loading())
            }
            .subscribeWith(object : DisposableSingleObserver<HistoryFindNumberEntity>() {
                override fun onSuccess(result: HistoryFindNumberEntity) {
                    findNumberResponseLiveData.postValue(Result<HistoryFindNumberEntity>().success(result, numberPhone))
                }

                override fun onError(e: Throwable) {
                    // Messages from the server are shown as they are. Every other error is
                    // replaced by the localized hint to check the number. Both cases use response
                    // code -1.
                    if (e is ResponseThrowable) {
                        findNumberResponseLiveData.postValue(
                            Result<HistoryFindNumberEntity>().failure(
                                responseCode = -1,
                                responseMessage = e.message!!
                            )
                        )
                    } else {
                        findNumberResponseLiveData.postValue(
                            Result<HistoryFindNumberEntity>().failure(
                                responseCode = -1,
                                responseMessage = getApplication<MTrackerApp>().getString(R.string.check_phone_number_is_correct)
                            )
                        )
                    }
                }
            }))
    }

    /**
     * Loads all stored lookups on the io thread and copies them into an ArrayList before posting
     * them.
     */
    fun getHistory() {
        Single.create<ArrayList<HistoryFindNumberEntity>> {
            // Routes exceptions from the DAO into onError instead of letting them escape the
            // create block.
            try {
                val history = db.searchHistoryDao().getHistory()
                it.onSuccess(ArrayList(history))
            } catch (e: Exception) {
                it.onError(e)
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                historyFindNumberLiveData.postValue(
                    Result<ArrayList<HistoryFindNumberEntity>>().loading()
                )
            }
            .subscribeWith(object : DisposableSingleObserver<ArrayList<HistoryFindNumberEntity>>() {
                override fun onSuccess(result: ArrayList<HistoryFindNumberEntity>) {
                    historyFindNumberLiveData.postValue(Result<ArrayList<HistoryFindNumberEntity>>().success(result))
                }

                override fun onError(e: Throwable) {
                    // The failure text is e.toString(), so it includes the exception's class name.
                    historyFindNumberLiveData.postValue(
                        Result<ArrayList<HistoryFindNumberEntity>>().failure(
                            -1,
                            e.toString()
                        )
                    )
                }
            })
    }

    /**
     * Deletes every stored lookup on the io thread.
     */
    fun clearHistory() {
        Single.create<Boolean> {
            try {
                db.searchHistoryDao().clearHistory()
                it.onSuccess(true)
            } catch (e: Exception) {
                it.onError(e)
            }
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(object : DisposableSingleObserver<Boolean>() {
                override fun onSuccess(result: Boolean) {
                    // Posts an empty list directly instead of querying the history again.
                    // Observers see the cleared state without calling getHistory.
                    historyFindNumberLiveData.postValue(Result<ArrayList<HistoryFindNumberEntity>>().success(
                        ArrayList()
                    ))
                }

                override fun onError(e: Throwable) {
                    historyFindNumberLiveData.postValue(
                        Result<ArrayList<HistoryFindNumberEntity>>().failure(
                            -1,
                            e.message!!
                        )
                    )
                }
            })
    }
}

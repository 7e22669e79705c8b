/*
 * Base view model that gives each screen a view-state LiveData to observe and a
 * CompositeDisposable for Rx subscriptions. onDestroy disposes all of these subscriptions, and
 * onResume and onPause are empty hooks.
 */
package com.ralledor.mobile.tracker.base

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.ralledor.mobile.tracker.utils.ViewState
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class BaseViewModel(application: Application) : AndroidViewModel(application) {

    private val disposables = CompositeDisposable()

    /**
     * Subclasses post states here, and the getter returns this same instance.
     */
    @JvmField protected val viewStateLiveData: MutableLiveData<ViewState> = MutableLiveData()

    fun getViewStateLiveData(): MutableLiveData<ViewState> {
        return viewStateLiveData
    }

    /**
     * Once disposed, the CompositeDisposable disposes any newly added disposable at once.
     */
    fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    fun dispose() {
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
    }

    open fun onResume() {

    }

    open fun onPause() {

    }

    fun onDestroy() {
        dispose()
    }
}

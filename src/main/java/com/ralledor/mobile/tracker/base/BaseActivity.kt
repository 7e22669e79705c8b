/*
 * Base for screens that bind to a BaseViewModel. The final onCreate sets the layout and then calls
 * onActivityCreated. That hook subscribes to the view state and may load an interstitial ad.
 * Resume, pause and destroy are forwarded to the view model, and onDestroy also drops the
 * observers. Subclasses override the two ad flags, which must already hold their values when
 * onActivityCreated reads them.
 */
package com.ralledor.mobile.tracker.base

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.ralledor.mobile.tracker.dialog.LoadingDialog
import com.ralledor.mobile.tracker.utils.ViewState
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

abstract class BaseActivity: AppCompatActivity() {

    open var isShowAdOnExit: Boolean = false
    open var isShowAd: Boolean = false
    private var mInterstitialAd: InterstitialAd? = null

    abstract fun layoutId(): Int
    abstract val mViewModel: BaseViewModel?

    override fun onDestroy() {
        super.onDestroy()

        // Observers are removed before the view model disposes its subscriptions.
        unsubscribeOnLiveData()
        mViewModel?.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        mViewModel?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mViewModel?.onPause()
    }

    /**
     * Because onCreate is final, subclass setup goes in onActivityCreated, which runs after
     * setContentView so views exist.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(layoutId())
        onActivityCreated(savedInstanceState)
    }

    override fun onBackPressed() {
        // Back is held back only when the exit ad is on and already loaded. Otherwise the default
        // back handling runs.
        if (isShowAdOnExit && mInterstitialAd?.isLoaded!!) {
            mInterstitialAd?.show()
        } else {
            super.onBackPressed()
        }
    }

    open fun onActivityCreated(savedInstanceState: Bundle?) {
        subscribeOnLiveData()

        if (isShowAdOnExit || isShowAd) {
            mInterstitialAd = InterstitialAd(this)
            mInterstitialAd?.adUnitId = "ca-app-pub-0000000000000000/0000000000"
            mInterstitialAd?.adListener = object : AdListener() {
                override fun onAdClicked() {
                    super.onAdClicked()
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    // In exit mode, closing the ad finishes the screen, which completes the back
                    // press that was held back.
                    if (isShowAdOnExit) {
                        finish()
                    }
                }

                override fun onAdOpened() {
                    super.onAdOpened()
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()

                    // With isShowAd, the ad is shown as soon as it finishes loading.
                    if (isShowAd) {
                        mInterstitialAd?.show()
                    }
                }
            }
            mInterstitialAd?.loadAd(AdRequest.Builder().build())
        }
    }

    open fun subscribeOnLiveData() {
        mViewModel?.getViewStateLiveData()?.observe(this, Observer { viewState -> onViewStateChanged(viewState) })
    }

    open fun unsubscribeOnLiveData() {
        mViewModel?.getViewStateLiveData()?.removeObservers(this)
    }

    /**
     * Only LOADING_MODAL and LOADING_OFF change the dialog. A null state or any other value leaves
     * it as it is.
     */
    open fun onViewStateChanged(viewState: ViewState?) {
        when (viewState?.loading) {
            ViewState.ViewStateLoading.LOADING_MODAL -> LoadingDialog.show(this)
            ViewState.ViewStateLoading.LOADING_OFF -> LoadingDialog.hide()
        }
    }
}

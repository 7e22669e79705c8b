/*
 * Sets up app-wide services once per process start. Koin starts first with all network,
 * preference, screen and database modules. The SMS retriever is then started, and the Firebase
 * instance ID token is fetched and stored through the injected preferences. Mobile ads are
 * initialized last, which the interstitial ads in the activity base class rely on.
 */
package com.ralledor.mobile.tracker

import android.app.Application
import android.util.Log
import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs
import com.ralledor.mobile.tracker.data.preferences.preferenceModule
import com.ralledor.mobile.tracker.db.mTrackerDB
import com.ralledor.mobile.tracker.network.di.networkModule
import com.ralledor.mobile.tracker.ui.details.di.detailsActivityModule
import com.ralledor.mobile.tracker.ui.login.di.loginActivityModule
import com.ralledor.mobile.tracker.ui.main.di.mainActivityModule
import com.ralledor.mobile.tracker.ui.number_tracker.di.numberTrackerActivityModule
import com.ralledor.mobile.tracker.ui.number_tracker_details.di.numberTrackerDetailsActivityModule
import com.ralledor.mobile.tracker.ui.settings.di.settingsActivityModule
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinComponent
import org.koin.core.context.startKoin
import org.koin.core.inject

class MTrackerApp : Application(), KoinComponent {

    companion object {
        const val TAG = "MTrackerApp"
    }

    override fun onCreate() {
        super.onCreate()

        Log.i(TAG, "onCreate")

        startKoin {
            androidContext(this@MTrackerApp)
            modules(
                listOf(
                    networkModule,
                    preferenceModule,
                    loginActivityModule,
                    mainActivityModule,
                    settingsActivityModule,
                    detailsActivityModule,
                    numberTrackerActivityModule,
                    numberTrackerDetailsActivityModule,
                    mTrackerDB
                )
            )
        }

        // startSmsRetriever returns a Task right away, and the listeners below receive its outcome
        // asynchronously.
        val task = SmsRetriever.getClient(this).startSmsRetriever()
        task.addOnSuccessListener {
            // Successfully started retriever, expect broadcast intent
        }

        task.addOnFailureListener {
            // Failed to start retriever
        }

        // This delegate is lazy, so prefs is resolved from Koin only when the completion callback
        // first reads it, which needs startKoin above to have run.
        val prefs: MTrackerPrefs by inject()
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // On a failed task no token is saved, and any earlier stored token stays as it
                    // was.
                    Log.w(TAG, "getInstanceId failed", task.exception)
                    return@OnCompleteListener
                }

                // Get new Instance ID token
                val token = task.result?.token
                // The token is null when the task gives no result, and that null is passed on
                // unchanged.
                prefs.savePushNotificationsToken(token)
            })

        MobileAds.initialize(this)
    }
}

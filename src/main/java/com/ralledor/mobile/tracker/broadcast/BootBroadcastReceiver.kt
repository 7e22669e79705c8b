/*
 * Schedules location updates when this receiver fires, but only when a user is stored and location
 * sharing is on; the preferences are taken from Koin's root scope.
 */
package com.ralledor.mobile.tracker.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs
import com.ralledor.mobile.tracker.service.LocationIntentService

import org.koin.core.KoinComponent

class BootBroadcastReceiver: BroadcastReceiver(), KoinComponent {
    override fun onReceive(context: Context?, intent: Intent?) {
        val prefs: MTrackerPrefs by lazy { getKoin()._scopeRegistry.rootScope.get() }
        // Sharing defaults to true, so a stored user with no saved flag still gets updates.
        if (prefs.getUser() != null && prefs.isEnabledShareLocation) {
            LocationIntentService.scheduleLocationUpdates(context!!)
        }
    }
}

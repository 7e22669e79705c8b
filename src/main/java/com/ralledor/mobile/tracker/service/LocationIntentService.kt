/*
 * Registers and removes one GPS update request aimed at this service, so the platform starts the
 * service with each new location. The PendingIntent is rebuilt the same way on every call, which
 * lets removal match what was registered. Each delivered intent runs onHandleIntent on the
 * service's worker thread. It reads the location, the stored user and the sticky battery
 * broadcast, builds a JSON string and posts it with a blocking call. Without a location or a user
 * nothing is sent; refusals and failures are only logged.
 */
package com.ralledor.mobile.tracker.service

import android.Manifest
import android.app.IntentService
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.BatteryManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs
import com.ralledor.mobile.tracker.network.api.MTrackerAPI
import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Receives the platform's location updates through a PendingIntent and sends each one, with the
 * battery level and charging status, to mt_putlocation.php for the stored user.
 */
class LocationIntentService : IntentService("LocationIntentService"), KoinComponent {

    companion object {
        const val TAG = "LocationIntentService"
        const val ACTION_LOCATION_UPDATE = "com.ralledor.mobile.tracker.LOCATION_UPDATE"
        /**
         * Minimum interval and distance passed to requestLocationUpdates: 5 * 60 * 1000 = 300,000
         * ms, five minutes, and 50 meters.
         */
        private const val MIN_TIME_MS = 5 * 60 * 1000L
        private const val MIN_DISTANCE_M = 50f

        /**
         * Request code 0 and the fixed action make every call yield a PendingIntent equal to the
         * registered one, which removeUpdates needs in order to find it. FLAG_UPDATE_CURRENT
         * reuses that PendingIntent rather than creating another.
         */
        private fun pendingIntent(context: Context): PendingIntent {
            val intent = Intent(context, LocationIntentService::class.java).setAction(ACTION_LOCATION_UPDATE)
            return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        /**
         * Does nothing while the location permission is not granted.
         */
        fun scheduleLocationUpdates(context: Context) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "location permission not granted")
                return
            }
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, pendingIntent(context)
            )
        }

        fun unscheduleLocationUpdates(context: Context) {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.removeUpdates(pendingIntent(context))
        }
    }

    private val prefs: MTrackerPrefs by inject()
    private val apiService: MTrackerAPI by inject()

    public override fun onHandleIntent(intent: Intent?) {
        // A null intent, or one with no location under KEY_LOCATION_CHANGED, ends here with
        // nothing sent.
        val location = intent?.getParcelableExtra<Location>(LocationManager.KEY_LOCATION_CHANGED) ?: return
        val user = prefs.getUser() ?: return

        // A null receiver registers nothing and returns the last sticky battery intent, or null.
        // With null, the defaults give level -1 and status null, which is sent as Idle.
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL

        val json = JSONObject()
        json.put("latitude", location.latitude.toString())
        json.put("longitude", location.longitude.toString())
        // Milliseconds to whole seconds, truncating: 90,500 ms becomes 90.
        json.put("loc_time", location.time / 1000)
        // Scaled to a percentage: level 21 of scale 50 gives 21 * 100 / 50 = "42". An unknown
        // level of -1 is sent as "0".
        json.put("battery", if (level < 0) "0" else (level * 100 / scale).toString())
        json.put("battery_status", if (charging) "Charging" else "Idle")
        try {
            // blockingGet waits on the worker thread. A null recid or userid throws here and, like
            // a network error, is logged by the catch below.
            val response = apiService.putLocation(user.recid!!, user.userid!!, json.toString()).blockingGet()
            // A missing body also counts as refused, because null != 0.
            if (!response.isSuccessful || response.body()?.error != 0) {
                Log.w(TAG, "mt_putlocation refused: ${response.code()} ${response.body()?.message}")
            }
        } catch (e: Exception) {
            Log.w(TAG, "mt_putlocation failed", e)
        }
    }
}

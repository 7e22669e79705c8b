/*
 * Routes each launch through the location permission. When the permission is already granted it
 * moves on at once; otherwise it asks and moves on once the answer arrives. openNext chooses the
 * next screen by whether a user is stored, then closes this one.
 */
package com.ralledor.mobile.tracker.ui.splash

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs
import com.ralledor.mobile.tracker.ui.login.LoginActivity
import com.ralledor.mobile.tracker.ui.main.MainActivity
import org.koin.android.ext.android.inject

/**
 * The launcher: asks for the location permission that sharing needs, then opens the main screen
 * for a stored user, else the login screen.
 */
class SplashActivity : AppCompatActivity() {

    private val prefs: MTrackerPrefs by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            openNext()
        } else {
            // Fine and coarse are asked together; the answer returns to onRequestPermissionsResult
            // under REQUEST_LOCATION.
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_LOCATION
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Grant and denial both lead on, since the results are not read; scheduleLocationUpdates
        // checks the permission again itself.
        if (requestCode == REQUEST_LOCATION) {
            openNext()
        }
    }

    private fun openNext() {
        val next = if (prefs.getUser() != null) MainActivity::class.java else LoginActivity::class.java
        startActivity(Intent(this, next))
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish()
    }

    companion object {
        private const val REQUEST_LOCATION = 1
    }
}

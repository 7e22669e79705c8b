/*
 * Settings screen where the user can toggle location sharing, open two external web pages, and
 * sign out or delete the account after a confirmation dialog. The sharing flag is stored in prefs
 * and decides whether location updates are scheduled. Sign out and delete both stop background
 * work and location updates before calling the view model. The screen moves to login either when
 * liveDataSignOut emits or when the view state finishes loading without an error.
 */
package com.ralledor.mobile.tracker.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import com.ralledor.mobile.tracker.R
import com.ralledor.mobile.tracker.base.BaseActivity
import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs
import com.ralledor.mobile.tracker.service.LocationIntentService
import com.ralledor.mobile.tracker.ui.login.LoginActivity
import com.ralledor.mobile.tracker.ui.settings.viewmodel.SettingsActivityViewModel
import com.ralledor.mobile.tracker.utils.ViewState
import com.ralledor.mobile.tracker.workmanagers.WorkManagerWrapper
import kotlinx.android.synthetic.main.activity_settings.*
import org.koin.android.ext.android.inject

class SettingsActivity : BaseActivity() {

    override var isShowAd: Boolean = false

    private val prefs: MTrackerPrefs by inject()

    override val mViewModel: SettingsActivityViewModel by inject()

    /**
     * Any emission from liveDataSignOut goes to login, whatever its value; the super call keeps
     * the base class's own subscriptions.
     */
    override fun subscribeOnLiveData() {
        super.subscribeOnLiveData()
        mViewModel.liveDataSignOut.observe(
            this,
            Observer {
                goToLoginActivity()
            }
        )
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Sets the checkbox from the stored flag so it matches the saved state before any tap.
        share_location_checkbox.isChecked = prefs.isEnabledShareLocation

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.back_ic_sized)

        // Tapping anywhere on the row flips the checkbox; the new value is saved first and then
        // read back from prefs, so the schedule or unschedule call follows the stored flag.
        share_location_item.setOnClickListener {
            share_location_checkbox.isChecked = !share_location_checkbox.isChecked
            prefs.enableShareLocation(share_location_checkbox.isChecked)
            if (prefs.isEnabledShareLocation) {
                LocationIntentService.scheduleLocationUpdates(this)
            } else {
                LocationIntentService.unscheduleLocationUpdates(this)
            }
        }
        privacy_policy_item.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.policy-site.example/privacypolicy.php"))
            startActivity(intent)
        }

        rate_us_item.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.ralledor.mobile.tracker"))
            startActivity(intent)
        }
        delete_account_item.setOnClickListener {
            // On yes, work managers and location updates are stopped before deleteAccount runs, so
            // they stop even if the request later fails.
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_account))
                .setMessage(getString(R.string.are_you_sure))
                .setPositiveButton(R.string.yes) { dialog, _ ->
                    WorkManagerWrapper.cancelAllWorkManagers(this)
                    LocationIntentService.unscheduleLocationUpdates(this)
                    mViewModel.deleteAccount()
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.no) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
        }
        sign_out_item.setOnClickListener {
            // Same order as delete: background work stops locally first, then signOut is
            // requested.
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.sign_out))
                .setMessage(getString(R.string.are_you_sure))
                .setPositiveButton(R.string.yes) { dialog, _ ->
                    WorkManagerWrapper.cancelAllWorkManagers(this)
                    LocationIntentService.unscheduleLocationUpdates(this)
                    mViewModel.signOut()
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.no) { dialog, _ ->
                    dialog.dismiss()
                }
                .create()
                .show()
        }
    }
    // A finished request without error means the account is gone, so return to login
    override fun onViewStateChanged(viewState: ViewState?) {
        when(viewState?.loading){
            // A null viewState gives a null loading value and falls to else; LOADING_OFF with
            // error true keeps the user on this screen.
            ViewState.ViewStateLoading.LOADING_OFF -> if(!viewState.error) goToLoginActivity()
            else -> return
        }
    }
    private fun goToLoginActivity(){
        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK with CLEAR_TASK empties the task, so back from login cannot return here; finish
        // also closes this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }
    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow acts exactly like the back button.
        onBackPressed()
        return true
    }

    override fun layoutId(): Int = R.layout.activity_settings
}

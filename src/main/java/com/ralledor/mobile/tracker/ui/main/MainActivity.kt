/*
 * Shows the user's circle of members as a list and as map markers, and handles invitations, member
 * deletion and background scheduling from one screen. Circle and invitation data arrive from
 * MainViewModel through LiveData. The list adapter is refreshed, and on the first non-empty load
 * the map focuses on the first member. Tapping a row clears the map and draws a pin plus a popup
 * marker for that member; tapping the popup opens details for the row stored in latestPosition.
 * ViewState updates hide the loader, reload the circle after a successful delete, invite or
 * approve, and show toasts.
 */
package com.ralledor.mobile.tracker.ui.main

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import com.ralledor.mobile.tracker.R
import com.ralledor.mobile.tracker.base.BaseActivity
import com.ralledor.mobile.tracker.callback.adapter.OnItemClickListener
import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs
import com.ralledor.mobile.tracker.data.response.CircleResponseData
import com.ralledor.mobile.tracker.extensions.gone
import com.ralledor.mobile.tracker.extensions.visible
import com.ralledor.mobile.tracker.service.LocationIntentService
import com.ralledor.mobile.tracker.ui.details.DetailsActivity
import com.ralledor.mobile.tracker.ui.main.viewmodel.MainViewModel
import com.ralledor.mobile.tracker.ui.number_tracker.NumberTrackerActivity
import com.ralledor.mobile.tracker.ui.settings.SettingsActivity
import com.ralledor.mobile.tracker.utils.Utils
import com.ralledor.mobile.tracker.utils.ViewState
import com.ralledor.mobile.tracker.utils.ViewState.ViewStateLoading.LOADING_OFF
import com.ralledor.mobile.tracker.utils.ViewState.ViewStateLoadingSource.*
import com.ralledor.mobile.tracker.workmanagers.CheckRequestWorkManager
import com.github.marlonlom.utilities.timeago.TimeAgo
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.kobakei.ratethisapp.RateThisApp

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_main.*

import org.koin.android.ext.android.inject

class MainActivity : BaseActivity(), OnMapReadyCallback, OnItemClickListener, GoogleMap.OnMarkerClickListener, View.OnClickListener {

    override val mViewModel by inject<MainViewModel>()
    private val prefs by inject<MTrackerPrefs>()
    private var map: GoogleMap? = null
    private var adapter: UsersAdapter? = null
    /**
     * Marker last added at the focused member's position; onMarkerClick compares taps against it
     * to toggle the popup.
     */
    private var pinMarker: Marker? = null
    /**
     * Info marker drawn at the same position as the pin; tapping it opens the details screen.
     */
    private var popupMarker: Marker? = null
    /**
     * Adapter index of the last tapped row, used to pick the member for the details screen; it
     * starts at 0, which matches the row auto-focused on the first load.
     */
    private var latestPosition: Int = 0
    override var isShowAd: Boolean = false
    override var isShowAdOnExit: Boolean = true
    override fun layoutId(): Int = R.layout.activity_main

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setSupportActionBar(toolbar)
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)!!.getMapAsync(this)

        setupAdapter()
        setupClickListener()
        setupBackgroundWork()

        RateThisApp.onCreate(this)
        RateThisApp.showRateDialogIfNeeded(this)

        // Device details are sent to the view model each time the activity is created.
        mViewModel.putDeviceDetails()
    }

    override fun subscribeOnLiveData() {
        super.subscribeOnLiveData()
        with(mViewModel) {
            liveDataCircle.observe(this@MainActivity, Observer {
                // This is read before setData, so it tells whether the list was empty before this
                // update. Only that first fill auto-focuses member 0, and later refreshes leave
                // the camera alone. While adapter is null, this is false and the data is dropped.
                val clearAdapter = adapter?.itemCount == 0
                adapter?.setData(it)

                if (it.isEmpty()) {
                    empty.visible()
                } else {
                    if (clearAdapter) {
                        focusOnMarker(adapter?.getCircleItem(0)!!)
                        popupMarker?.isVisible = true
                    }
                    empty.gone()
                }
            })
            liveDataInvitations.observe(this@MainActivity, Observer {
                if (it.size > 0) {
                    // Each personId gets at most one open dialog. The flag stays true until that
                    // dialog is dismissed, so repeated emissions of the same pending invitation
                    // are skipped, while after dismissal a new emission shows it again.
                    it.forEach { data ->
                        if (arrayMapDialogInvitations[data.personId] == true) return@forEach
                        arrayMapDialogInvitations[data.personId] = true
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle(R.string.invitation)
                            .setMessage("${data.personDetails} ${applicationContext.getString(R.string.wish_to_add_you)}")
                            .setPositiveButton(getString(R.string.approve)
                            ) { d, _ ->
                                mViewModel.approveInvitation(data.personId)
                                d.dismiss()
                            }
                            .setNegativeButton(getString(R.string.deny)
                            ) { d, _ ->
                                mViewModel.denyInvitation(data.personId)
                                d.dismiss()
                            }
                            .setOnDismissListener { arrayMapDialogInvitations[data.personId] = false }
                            .create()
                            .show()
                    }
                }
            })
        }
    }

    private fun setupBackgroundWork() {
        startCheckRequestWorkManager()
        scheduleLocationUpdates()
    }

    private fun setupClickListener() {
        button_invite_member.setOnClickListener(this)
        button_retry.setOnClickListener(this)
    }

    private fun setupAdapter() {
        adapter = UsersAdapter()
        recyclerview.layoutManager = LinearLayoutManager(this)
        recyclerview.adapter = adapter
        adapter?.setOnItemClickListener(this)
    }

    private fun scheduleLocationUpdates() {
        // Location updates are scheduled only when sharing is enabled in prefs.
        if (prefs.isEnabledShareLocation) {
            LocationIntentService.scheduleLocationUpdates(this)
        }
    }

    private fun startCheckRequestWorkManager() {
        // 15 minutes is WorkManager's minimum periodic interval. REPLACE under the unique tag
        // cancels any existing chain on each launch and starts a new one, so workers never stack,
        // but the period restarts.
        val myWork = PeriodicWorkRequest.Builder(CheckRequestWorkManager::class.java, 15, TimeUnit.MINUTES)
                .addTag(CheckRequestWorkManager.TAG)
                .build()
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork(
                CheckRequestWorkManager.TAG,
                ExistingPeriodicWorkPolicy.REPLACE,
                myWork
            )
    }

    override fun onAdapterItemClick(pos: Int) {
        latestPosition = pos
        // This removes the previous pin and popup so only the tapped member is drawn; if
        // focusOnMarker then returns early, the map stays empty.
        map?.clear()
        focusOnMarker(adapter!!.getCircleItem(pos))
    }

    override fun onAdapterItemLongClick(pos: Int) {
        adapter?.run {
            val item = getCircleItem(pos)
            // Comparing with the stored user's recid stops users from deleting their own entry;
            // the return leaves only the info dialog showing.
            if(item.member_id == prefs.getUser()?.recid) {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle(R.string.info)
                    .setMessage(R.string.you_cant_delete_yourself)
                    .setPositiveButton("OK") { d,_ ->
                        d.dismiss()
                    }
                    .create()
                    .show()
                return@run
            }
            AlertDialog.Builder(this@MainActivity)
                .setTitle(getString(R.string.delete_member))
                .setMessage(getString(R.string.are_you_sure_delete_member, item.name))
                .setPositiveButton(R.string.yes) { d, _ ->
                    mViewModel.deleteMember(item.member_id)
                    d.dismiss()
                }
                .setNegativeButton(R.string.no) { d, _ -> d.dismiss() }
                .create().show()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.button_invite_member -> {
                chooseContactRequest()
            }
            R.id.button_retry -> {
                // The loader shown here is hidden again when the CIRCLE view state reports
                // LOADING_OFF in onViewStateChanged.
                mViewModel.getCircle()
                button_retry.gone()
                loading.visible()
            }
        }
    }

    private fun chooseContactRequest() {
        val intent = Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"))
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE

        // Request code 112 routes the picked contact back to the first branch of onActivityResult.
        startActivityForResult(intent, 112)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 112 is the contact pick from chooseContactRequest; 9 is the return from DetailsActivity,
        // opened in onMarkerClick.
        if (requestCode == 112 && resultCode == Activity.RESULT_OK) {
            var cursor: Cursor? = null
            try {
                val uri = data?.data
                val projection = arrayOf(
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
                )
                // A null uri, a null cursor or an empty result throws inside the try; the catch
                // only prints the stack trace, so no invitation dialog appears.
                cursor = contentResolver.query(uri!!, projection, null, null, null)
                cursor!!.moveToFirst()
                val numberColumn = cursor.getColumnIndex(projection[0])

                val nameColumn = cursor.getColumnIndex(projection[1])
                val number = cursor.getString(numberColumn)
                val name = cursor.getString(nameColumn)
                // The uppercased country code, or an empty string when Utils returns null, is
                // passed along with the raw number for the view model to parse.
                val userCountry = Utils.getUserCountry(this)?.toUpperCase()

                AlertDialog.Builder(this).setTitle(getString(R.string.send_invitation))
                    .setMessage("${getString(R.string.send_invitation_question)} $name ($number)?")
                    .setPositiveButton(R.string.yes) { d, _ ->
                        mViewModel.parsePhoneAndInviteFriend(name, userCountry ?: "", number)
                        d.dismiss()
                    }
                    .setNegativeButton(R.string.no) { d, _ -> d.dismiss() }
                    .create()
                    .show()

            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Closing in finally releases the cursor on both the success and the exception
                // path.
                cursor?.let {
                    if (!it.isClosed) {
                        it.close()
                    }
                }
            }
        } else if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            // Returning from details with RESULT_OK wipes every drawn marker from the map.
            map?.clear()
        }
    }

    override fun onViewStateChanged(viewState: ViewState?) {
        viewState?.run {
            // Only these sources change the UI. A successful delete, sent invitation or approval
            // each reloads the circle so the list reflects the change.
            when (loadingSource) {
                CIRCLE -> {
                    if (loading == LOADING_OFF) {
                        this@MainActivity.loading.gone()
                    }
                }
                DELETE_MEMBER -> {
                    if (!error) {
                        mViewModel.getCircle()
                    }
                }
                SENT_INVITATION -> {
                    if (!error) {
                        mViewModel.getCircle()
                    }
                }
                APPROVE_INVITATION -> {
                    if (!error) {
                        mViewModel.getCircle()
                    }
                }
                else -> {}
            }

            // Messages are toasted for every source, not just those handled above, and one state
            // can show both.
            successMessage?.let { Toast.makeText(this@MainActivity, it, Toast.LENGTH_LONG).show() }
            errorMessage?.let { Toast.makeText(this@MainActivity, it, Toast.LENGTH_LONG).show() }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.search -> {
                startActivity(Intent(this, NumberTrackerActivity::class.java))
                true
            }
            R.id.settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onMarkerClick(m: Marker?): Boolean {
        // The popup opens details for the row in latestPosition and expects result code 9 back;
        // any other marker, apart from the pin, is ignored.
        if(m!! == popupMarker) {
            val intent = Intent(this, DetailsActivity::class.java)
            val circleItem = adapter?.getCircleItem(latestPosition)
            intent.putExtra("CIRCLE_NAME", circleItem?.name)
            intent.putExtra("CIRCLE_ID", circleItem?.member_id)
            startActivityForResult(intent, 9)
        } else if (m == pinMarker){
            // Tapping the pin toggles the info popup
            popupMarker?.isVisible = popupMarker?.isVisible == false
        }
        // Returning true consumes the tap, so the map's default centering and info window do not
        // run.
        return true
    }

    private fun showInfoDialog(message: String) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.info))
            .setMessage(message)
            .setPositiveButton("OK") { d, _ -> d.dismiss() }
            .create()
            .show()
    }

    private fun focusOnMarker(item: CircleResponseData) {
        map?.run {
            // Status "0" shows the invited-user dialog instead of a marker; status "1" with
            // sharing_allowed "0" draws nothing and shows no message.
            if (item.status == "0") {
                showInfoDialog(getString(R.string.dialog_user_invited))
                return@run
            } else if (item.status == "1" && item.sharing_allowed == "0") {
                return@run
            }
            val latitude = item.latitude
            // An absent, empty or "0" latitude counts as no location. For example, latitude "0"
            // with any longitude shows the toast and draws no marker.
            if (latitude == null || latitude.isEmpty() || latitude == "0") {
                Toast.makeText(this@MainActivity, getString(R.string.user_doesnt_have_locations), Toast.LENGTH_LONG).show()
                return@run
            }
            // The locals here are MarkerOptions; the class fields set below keep the Marker
            // objects the map returns, for onMarkerClick to compare.
            val pinMarker = MarkerOptions().position(LatLng(latitude.toDouble(), item.longitude.toDouble()))
            val popupMarker = MarkerOptions().position(pinMarker.position)
            val pinLayout = LayoutInflater.from(this@MainActivity).inflate(R.layout.map_pin, null, false)
            val popupLayout = LayoutInflater.from(this@MainActivity).inflate(R.layout.map_view, null, false)
                .apply {
                    findViewById<AppCompatTextView>(R.id.name).text = item.name
                    findViewById<AppCompatTextView>(R.id.battery).text = "${getString(R.string.battery)} ${item.battery}%"
                    // loc_time is scaled by 1000 into the milliseconds TimeAgo.using takes, so a
                    // value of 60 becomes 60000.
                    findViewById<AppCompatTextView>(R.id.time).text = TimeAgo.using(item.loc_time * 1000)
                }
            pinMarker.icon(BitmapDescriptorFactory.fromBitmap(Utils.loadBitmapFromView(pinLayout, 60f, 60f)))
            popupMarker.icon(BitmapDescriptorFactory.fromBitmap(Utils.loadBitmapFromView(popupLayout, 240f, 120f)))
            // A vertical anchor of 1.5 puts the anchor point half an image height below the
            // popup's bottom edge, so the popup floats above the pin that shares its position.
            popupMarker.anchor(0.5f, 1.5F)
            popupMarker.visible(true)
            this@MainActivity.pinMarker = addMarker(pinMarker)
            this@MainActivity.popupMarker = addMarker(popupMarker)
            // The camera animates only after both markers are added, zooming to level 15 on the
            // member.
            animateCamera(CameraUpdateFactory.newLatLngZoom(pinMarker.position, 15F))
        }
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        map = googleMap
        // Marker taps reach onMarkerClick only after the map is ready.
        map?.setOnMarkerClickListener(this)
    }

    /**
     * Keyed by invitation personId; the value is true while that person's dialog is open and is
     * reset to false on dismiss.
     */
    val arrayMapDialogInvitations = ArrayMap<Int, Boolean>()
}

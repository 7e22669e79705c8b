/*
 * Shows one circle member's recorded locations for a single calendar day, both as a list and as
 * map pins joined by a line, with buttons that step the day back or forward. The member id and
 * name come from the launching intent. The view model is asked for locations on creation and again
 * on every day change, and its filtered LiveData drives the list and the map together. The map
 * arrives asynchronously, so both the LiveData observer and onMapReady draw markers, and whichever
 * runs second sees both the map and the data. Deleting the member goes through the view model, and
 * a successful delete view state returns RESULT_OK and closes the screen.
 */
package com.ralledor.mobile.tracker.ui.details

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralledor.mobile.tracker.R
import com.ralledor.mobile.tracker.base.BaseActivity
import com.ralledor.mobile.tracker.callback.adapter.OnItemClickListener
import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs
import com.ralledor.mobile.tracker.data.response.LocationItem
import com.ralledor.mobile.tracker.extensions.gone
import com.ralledor.mobile.tracker.extensions.visible
import com.ralledor.mobile.tracker.ui.details.viewmodel.DetailsActivityViewModel
import com.ralledor.mobile.tracker.utils.Utils
import com.ralledor.mobile.tracker.utils.ViewState
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.activity_details.*
import org.koin.android.ext.android.inject

class DetailsActivity: BaseActivity(), OnMapReadyCallback, View.OnClickListener {
    private val prefs: MTrackerPrefs by inject()
    /**
     * Stays null until onMapReady runs; until then setMarkers returns early and focusOnMarker's
     * safe call does nothing.
     */
    private var mMap: GoogleMap? = null

    override val mViewModel: DetailsActivityViewModel by inject()
    private var adapter: DetailsAdapter? = null
    /**
     * Day label format: the month name in US English, a two-digit day and a four-digit year, built
     * from calendarStart.
     */
    private val sdf = SimpleDateFormat("MMMM dd, yyyy", Locale.US)
    /**
     * Start of the shown day, midnight local time, paired with calendarEnd to bound one day
     * inclusively. Both are always shifted by the same amount, so they stay on the same date.
     */
    private val calendarStart = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    /**
     * Last millisecond of the shown day, 23:59:59.999, so items stamped at any time that day fall
     * inside the window.
     */
    private val calendarEnd = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 23)
        set(Calendar.MINUTE, 59)
        set(Calendar.SECOND, 59)
        set(Calendar.MILLISECOND, 999)
    }

    /**
     * Always reports true, and assignments are ignored.
     */
    override var isShowAd: Boolean
        get() = true
        set(value) {
        }

    override fun layoutId() = R.layout.activity_details

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setupActionBar()
        setupAdapter()
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)!!.getMapAsync(this)
        date.text = sdf.format(calendarStart.timeInMillis)
        back_date.setOnClickListener(this)
        next_date.setOnClickListener(this)
        // Requires the CIRCLE_ID extra; if it is missing, the cast to String throws.
        val circleId = intent.getStringExtra("CIRCLE_ID") as String
        // The first load passes only the id, not the day window; the window is sent only through
        // filterByDate on day changes.
        mViewModel.getLocations(circleId)
    }

    private fun setupAdapter() { //call this in onActivityCreated
        adapter = DetailsAdapter()
        recyclerview.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerview.adapter = adapter
        // Tapping a row moves the camera to that location at zoom 15; a long press does nothing.
        adapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onAdapterItemClick(pos: Int) {
                val item = adapter?.getItem(pos)
                focusOnMarker(item)
            }

            override fun onAdapterItemLongClick(pos: Int) {
            }
        })
    }

    private fun setupActionBar() {
        setSupportActionBar(toolbar)
        supportActionBar?.title = intent.getStringExtra("CIRCLE_NAME")
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.back_ic_sized)
    }

    /**
     * Both buttons move start and end by one day in the same direction, relabel from the start,
     * then re-filter. For example, 00:00 to 23:59:59.999 on the last day of a month becomes the
     * same times on the next month's first day, because Calendar.add rolls the month over.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.next_date -> {
                val circleId = intent.getStringExtra("CIRCLE_ID") as String
                calendarStart.add(Calendar.DATE, 1)
                calendarEnd.add(Calendar.DATE, 1)
                date.text = sdf.format(calendarStart.timeInMillis)
                mViewModel.filterByDate(circleId, calendarStart, calendarEnd)
            }
            R.id.back_date -> {
                val circleId = intent.getStringExtra("CIRCLE_ID") as String
                calendarStart.add(Calendar.DATE, -1)
                calendarEnd.add(Calendar.DATE, -1)
                date.text = sdf.format(calendarStart.timeInMillis)
                mViewModel.filterByDate(circleId, calendarStart, calendarEnd)

            }
        }
    }

    /**
     * The toolbar up arrow behaves exactly like Back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun subscribeOnLiveData() {
        super.subscribeOnLiveData()
        // An empty list shows the placeholder. Otherwise the camera goes to the adapter's last
        // item, which is the newest if the data is in time order. Markers are redrawn either way,
        // so an empty day also clears old pins.
        mViewModel.liveDataLocationFiltered.observe(this, Observer { data ->
            adapter?.setData(data)
            if (data.size == 0) {
                empty.visible()
            } else {
                val item = adapter?.getItem(adapter!!.itemCount - 1)
                focusOnMarker(item)
                empty.gone()
            }
            setMarkers(data)
        })
    }

    private fun setMarkers(data: ArrayList<LocationItem>) {
        // Markers are drawn only once onMapReady has stored the map; onMapReady draws the data
        // delivered before it.
        val googleMap = mMap ?: return
        val latlngList = arrayListOf<LatLng>()
        googleMap.clear()
        data.forEach {
            // A fresh pin view is inflated for each item and rendered to a bitmap by
            // Utils.loadBitmapFromView with 60f and 60f.
            val marker = LayoutInflater.from(this).inflate(R.layout.map_pin, null, false)
            val latLng = LatLng(it.latitude.toDouble(), it.longitude.toDouble())
            latlngList.add(latLng)
            val markerOptions = MarkerOptions().position(latLng)
            markerOptions.icon(
                BitmapDescriptorFactory.fromBitmap(
                    Utils.loadBitmapFromView(
                        marker,
                        60f,
                        60f
                    )
                )
            )
            googleMap.addMarker(markerOptions)
        }
        // The line is added with no points and gets its points assigned afterwards, once every
        // LatLng has been collected.
        val polyline = googleMap.addPolyline(
            PolylineOptions()
                .width(12f)
                .color(Color.BLACK)
                .jointType(JointType.ROUND)
                .geodesic(true)
        )

        polyline.isGeodesic = true
        polyline.points = latlngList
    }


    /**
     * Covers data that was delivered before the map was ready. If no value has arrived yet, the
     * observer draws the markers later, once the map field is set.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mViewModel.liveDataLocationFiltered.value?.let { data ->
            setMarkers(data)
            focusOnMarker(data.lastOrNull())
        }
    }

    /**
     * Does nothing for a null item or before the map exists. Otherwise it animates to the item at
     * zoom 15.
     */
    private fun focusOnMarker(item: LocationItem?) {
        item?.let {
            mMap?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        item.latitude.toDouble(),
                        item.longitude.toDouble()
                    ), 15f
                )
            )
        }
    }

    /**
     * Only a finished DELETE_MEMBER request with no error closes the screen, reporting RESULT_OK
     * to the caller. A toast shows for any error state, whatever its source or loading value.
     */
    override fun onViewStateChanged(viewState: ViewState?) {
        viewState?.let {
            when (it.loading) {
                ViewState.ViewStateLoading.LOADING_OFF -> {
                    if (it.loadingSource == ViewState.ViewStateLoadingSource.DELETE_MEMBER) {
                        if (!it.error) {
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    }
                }
            }
            if (it.error) Toast.makeText(this, it.errorMessage, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_details, menu)
        return true
    }

    /**
     * Share sends a fixed plain-text message through ACTION_SEND, so the system lets the user pick
     * the target app.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.share -> {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.ralledor.mobile.tracker")
                sendIntent.type = "text/plain"
                startActivity(sendIntent)
                true
            }
            // The current user's own entry cannot be deleted, so only an info dialog is shown. If
            // getUser returns null, the comparison is false and the confirm dialog appears
            // instead.
            R.id.delete -> {
                val circleId = intent.getStringExtra("CIRCLE_ID") as String
                if (circleId == prefs.getUser()?.recid) {
                    AlertDialog.Builder(this)
                        .setTitle(R.string.info)
                        .setMessage(R.string.you_cant_delete_yourself)
                        .setPositiveButton("OK") { dialog, _ ->
                            dialog.dismiss()
                        }.create()
                        .show()
                } else {
                    AlertDialog.Builder(this)
                        .setTitle(getString(R.string.delete_member))
                        .setMessage(
                            getString(
                                R.string.are_you_sure_delete_member, intent.getStringExtra(
                                    "CIRCLE_NAME"
                                )
                            )
                        )
                        .setPositiveButton(R.string.yes) { dialog, _ ->
                            mViewModel.deleteMember(circleId)
                            // The delete runs only on Yes; the outcome comes back through
                            // onViewStateChanged.
                            dialog.dismiss()
                        }.setNegativeButton(R.string.no) { dialog, _ ->
                            dialog.dismiss()
                        }.create()
                        .show()
                }
                // Both delete branches consume the menu event, even when nothing is deleted.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}

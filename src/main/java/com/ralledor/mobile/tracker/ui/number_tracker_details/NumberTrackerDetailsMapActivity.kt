/*
 * Shows a saved number-lookup result on a Google Map. The activity reads a HistoryFindNumberEntity
 * from the intent extra "DATA", sets up the toolbar, and requests the map fragment's map
 * asynchronously. Once the map is ready, it places two markers at the entity's coordinates: a
 * small pin and a name-and-address label, each drawn from a layout into a bitmap. It then zooms
 * the camera there.
 */
package com.ralledor.mobile.tracker.ui.number_tracker_details

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.ralledor.mobile.tracker.R
import com.ralledor.mobile.tracker.base.BaseActivity
import com.ralledor.mobile.tracker.base.BaseViewModel
import com.ralledor.mobile.tracker.db.entity.HistoryFindNumberEntity
import com.ralledor.mobile.tracker.utils.Utils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

class NumberTrackerDetailsMapActivity : BaseActivity(), OnMapReadyCallback {

    override var mViewModel: BaseViewModel? = null

    private var data: HistoryFindNumberEntity? = null

    override fun layoutId(): Int = R.layout.activity_number_tracker_map_details

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The non-null cast throws if the intent has no "DATA" extra.
        data = intent.getSerializableExtra("DATA") as HistoryFindNumberEntity

        setupToolbar()

        // The `!!` throws if the layout has no fragment with id map. getMapAsync later calls
        // onMapReady on this activity.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment!!.getMapAsync(this)
    }

    private fun setupToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val actionBar = supportActionBar
        actionBar?.setDisplayShowHomeEnabled(true)
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.title = getString(R.string.map)
        actionBar?.setHomeAsUpIndicator(R.drawable.back_ic_sized)
    }

    /**
     * The toolbar's up arrow acts as back, and returning true marks the event handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        val data = intent.getSerializableExtra("DATA") as HistoryFindNumberEntity

        // Both layouts are inflated without a parent and are only rendered to bitmaps for marker
        // icons, never shown as views.
        val markerView = LayoutInflater.from(this).inflate(R.layout.map_pin, null)
        val mapMarkerView = LayoutInflater.from(this).inflate(R.layout.map_view_v2, null)

        val addressTv = mapMarkerView.findViewById<AppCompatTextView>(R.id.tv_address)
        addressTv.text = data.address

        val nameTv = mapMarkerView.findViewById<AppCompatTextView>(R.id.tv_name)
        nameTv.text = data.name


        // The `!!` throws if the entity lacks lat or lon. The pin is rendered at size 64 by 64.
        val myLocation = MarkerOptions().position(LatLng(data.lat!!, data.lon!!))
                .icon(
                        BitmapDescriptorFactory.fromBitmap(Utils.loadBitmapFromView(
                                markerView,
                                64f,
                                64f
                        ))
                )

        // Both markers share one position. Anchor y 1.7 is a fraction of the icon height, so the
        // 220 by 110 label's bottom edge sits 0.7 of its height above the coordinate. That keeps
        // the label clear of the pin.
        val markerOptions = MarkerOptions().position(LatLng(data.lat, data.lon))
                .icon(BitmapDescriptorFactory.fromBitmap(Utils.loadBitmapFromView(mapMarkerView, 220f, 110f)))
                .anchor(0.5f, 1.7f)

        googleMap?.addMarker(myLocation)
        googleMap?.addMarker(markerOptions)
        // With a null map, none of these calls run. Otherwise the camera centres on the pin at
        // zoom 13.
        googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation.position, 13f))
    }

}

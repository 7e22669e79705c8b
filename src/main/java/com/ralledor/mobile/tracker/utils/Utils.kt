package com.ralledor.mobile.tracker.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.telephony.TelephonyManager
import android.view.View
import com.ralledor.mobile.tracker.extensions.getSizeDP
import java.util.Locale

object Utils {

    /**
     * The two-letter country of the SIM, else of the network, else of the device's locale; null
     * when none is known.
     */
    fun getUserCountry(context: Context): String? {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val country = listOf(tm?.simCountryIso, tm?.networkCountryIso, Locale.getDefault().country)
            .firstOrNull { it != null && it.length == 2 }
        return country?.toLowerCase(Locale.US)
    }

    /**
     * Lays the view out at width x height dp and draws it into a bitmap, for a map marker.
     */
    fun loadBitmapFromView(view: View, width: Float, height: Float): Bitmap {
        val w = view.getSizeDP(width).toInt()
        val h = view.getSizeDP(height).toInt()
        view.measure(
            View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }
}

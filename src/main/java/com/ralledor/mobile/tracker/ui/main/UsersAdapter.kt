/*
 * Shows circle members in a RecyclerView. setData replaces the whole backing list and rebinds
 * every row, and each row is bound from one CircleResponseData. Clicks and long clicks report the
 * position stored in the holder at bind time, which the listener can turn back into an item
 * through getCircleItem. Invited members and members with sharing off get a status text with time
 * and battery hidden. Other members show address, battery percent, time since last location, and
 * an icon picked from battery level and charging status.
 */
package com.ralledor.mobile.tracker.ui.main

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.ralledor.mobile.tracker.R
import com.ralledor.mobile.tracker.callback.adapter.OnItemClickListener
import com.ralledor.mobile.tracker.data.response.CircleResponseData
import com.ralledor.mobile.tracker.extensions.gone
import com.ralledor.mobile.tracker.extensions.visible
import com.github.marlonlom.utilities.timeago.TimeAgo

class UsersAdapter : RecyclerView.Adapter<UsersAdapter.ViewHolder>() {
    /**
     * Nullable, so clicks made before setOnItemClickListener is called are simply dropped.
     */
    private var onItemClickListener: OnItemClickListener? = null
    /**
     * A private copy; setData copies the caller's elements in, so later changes to the caller's
     * list do not reach the adapter.
     */
    private val data = ArrayList<CircleResponseData>()

    fun setData(data: ArrayList<CircleResponseData>) {
        this.data.clear()
        this.data.addAll(data)
        // Rebinds every row with no per-item change animation, which also refreshes every holder's
        // pos.
        notifyDataSetChanged()
    }

    /**
     * Indexes the same list the rows were bound from; a position outside 0 until getItemCount
     * throws.
     */
    fun getCircleItem(pos: Int) = data[pos]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.adapter_user,
            parent, false
        )
    )

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The only list mutation is setData, which rebinds all rows, so pos stays equal to the
        // row's index in data.
        holder.pos = position
        holder.bindData(data[position])
    }

    /**
     * Inner so the click lambdas read the adapter's current listener when a click happens, not the
     * one set when the holder was created.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var pos: Int = 0

        init {
            // Listeners are installed once per holder. A recycled holder keeps them and reports
            // whatever pos its latest bind stored.
            itemView.setOnClickListener {
                onItemClickListener?.onAdapterItemClick(pos)
            }

            itemView.setOnLongClickListener {
                onItemClickListener?.onAdapterItemLongClick(pos)
                // Returning true consumes the long press, so a plain click is not also delivered.
                return@setOnLongClickListener true
            }
        }

        @SuppressLint("SetTextI18n")
        fun bindData(item: CircleResponseData) {
            // Status is checked first: a member with both status and sharing_allowed equal to "0"
            // shows the invited text, not access denied.
            if (item.status == "0" || item.sharing_allowed == "0") {
                itemView.findViewById<View>(R.id.time).gone()
                itemView.findViewById<View>(R.id.percents).gone()
                itemView.findViewById<View>(R.id.battery).gone()
                if (item.status == "0") {
                    itemView.findViewById<AppCompatTextView>(R.id.address).text =
                        itemView.context.getString(R.string.user_invited)
                } else {
                    itemView.findViewById<AppCompatTextView>(R.id.address).text =
                        itemView.context.getString(R.string.access_denied)
                }
            } else {
                // Holders are recycled, so views hidden for an earlier invited or denied row must
                // be made visible again.
                itemView.findViewById<View>(R.id.time).visible()
                itemView.findViewById<View>(R.id.percents).visible()
                itemView.findViewById<View>(R.id.battery).visible()
                itemView.findViewById<AppCompatTextView>(R.id.address).text =
                    "@ ${item.geo_address}"
                itemView.findViewById<AppCompatTextView>(R.id.percents).text =
                    "${item.battery}%"
                // loc_time is multiplied by 1000 because TimeAgo takes milliseconds; for example,
                // a value of 60 becomes 60000.
                itemView.findViewById<AppCompatTextView>(R.id.time).text =
                    TimeAgo.using(item.loc_time * 1000)
                // The level picks the bucket. For example, 45 falls in 30..49 and shows the 30
                // icon, and 100 or more falls to the full icon.
                if (item.battery_status == "Idle") {
                    itemView.findViewById<AppCompatImageView>(R.id.battery)
                        .setImageResource(
                            when (item.battery.toInt()) {
                                in 0..19 -> R.drawable.ic_battery_alert_black_24dp
                                in 20..29 -> R.drawable.ic_battery_20_black_24dp
                                in 30..49 -> R.drawable.ic_battery_30_black_24dp
                                in 50..59 -> R.drawable.ic_battery_50_black_24dp
                                in 60..79 -> R.drawable.ic_battery_60_black_24dp
                                in 80..89 -> R.drawable.ic_battery_80_black_24dp
                                in 90..99 -> R.drawable.ic_battery_90_black_24dp
                                else -> R.drawable.ic_battery_full_black_24dp
                            }
                        )
                } else if (item.battery_status == "Charging") {
                    // Same buckets as Idle, but with charging icons, except below 20.
                    itemView.findViewById<AppCompatImageView>(R.id.battery)
                        .setImageResource(
                            when (item.battery.toInt()) {
                                // Low charge shows the alert icon even while charging
                                in 0..19 -> R.drawable.ic_battery_alert_black_24dp
                                in 20..29 -> R.drawable.ic_battery_charging_20_black_24dp
                                in 30..49 -> R.drawable.ic_battery_charging_30_black_24dp
                                in 50..59 -> R.drawable.ic_battery_charging_50_black_24dp
                                in 60..79 -> R.drawable.ic_battery_charging_60_black_24dp
                                in 80..89 -> R.drawable.ic_battery_charging_80_black_24dp
                                in 90..99 -> R.drawable.ic_battery_charging_90_black_24dp
                                else -> R.drawable.ic_battery_charging_full_black_24dp
                            }
                        )
                }
            }
            // Set in both branches, with code and number joined directly: code 44 and number 700
            // give "(44700)".
            itemView.findViewById<AppCompatTextView>(R.id.name).text =
                "${item.name} (${item.country_code}${item.phone_number})"
        }
    }
}

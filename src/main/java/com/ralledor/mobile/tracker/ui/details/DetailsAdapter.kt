/*
 * Shows a list of LocationItem rows: setData replaces the held copy and redraws all rows, each
 * bind stores the row's position in its holder and fills the address and time views, and a row
 * click passes that position to the listener, which getItem can turn back into an item.
 */
package com.ralledor.mobile.tracker.ui.details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.ralledor.mobile.tracker.R
import com.ralledor.mobile.tracker.callback.adapter.OnItemClickListener
import com.ralledor.mobile.tracker.data.response.LocationItem
import com.ralledor.mobile.tracker.extensions.invisible
import java.text.SimpleDateFormat
import java.util.Locale

class DetailsAdapter : RecyclerView.Adapter<DetailsAdapter.ViewHolder>() {

    private var onItemClickListener: OnItemClickListener? = null
    private val data = ArrayList<LocationItem>()

    /**
     * Clears then copies the given items, so later edits to the caller's list stay unseen until
     * setData runs again.
     */
    fun setData(data: ArrayList<LocationItem>) {
        with(this.data) {
            clear()
            addAll(data)
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.adapter_details,
                parent,
                false
            )
        )
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    fun getItem(pos: Int): LocationItem {
        return data[pos]
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.pos = position
        holder.bindData(data[position])
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var pos: Int = 0

        init {
            // The listener is read at click time, so one set after rows are built still applies;
            // with none set, clicks do nothing.
            itemView.setOnClickListener {
                onItemClickListener?.onAdapterItemClick(pos)
            }
        }

        fun bindData(dataItem: LocationItem) {
            itemView.findViewById<AppCompatTextView>(R.id.address).text =
                "@ ${dataItem.geo_address}"
            // ts is taken as seconds and scaled to milliseconds, so ts 3600 becomes 3600000 ms,
            // shown as a 12-hour time with an AM/PM marker.
            val format = SimpleDateFormat("hh:mm a", Locale.getDefault())
            itemView.findViewById<AppCompatTextView>(R.id.time).text =
                format.format(dataItem.ts.toLong() * 1000)
            itemView.findViewById<View>(R.id.percents).invisible()
        }
    }
}

/*
 * Shows search-history entries in a RecyclerView, with one inflated row per entry showing name,
 * number, address, time and date. setData replaces the adapter's own copy of the list and redraws
 * every row. Each holder remembers the position it was last bound to. A tap on a row passes that
 * position to the registered listener, and getDataItem maps it back to the entity.
 */
package com.ralledor.mobile.tracker.ui.number_tracker

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.ralledor.mobile.tracker.R
import com.ralledor.mobile.tracker.db.entity.HistoryFindNumberEntity
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Locale

class SearchAdapter : RecyclerView.Adapter<SearchAdapter.SearchViewHolder>() {
    private val sdfDate = SimpleDateFormat("MMM dd, yyyy", Locale.US)
    private val sdfTime = SimpleDateFormat("hh:mm a", Locale.US)

    interface OnSearchAdapterItemClickListener {
        fun onSearchAdapterItemClick(pos: Int)
    }

    inner class SearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Position from the last bindData call, read by the click handler set in init; it stays 0
         * until the first bind.
         */
        var pos = 0
        fun bindData(pos: Int) {
            this.pos = pos
            val entity = data[pos]
            val name = entity.name
            // A null name or address falls back to the na string resource; the number is always
            // shown, for example a null name with number 555 gives "<na text> (555)".
            if (name != null) {
                itemView.findViewById<AppCompatTextView>(R.id.tv_name).text = "$name (${entity.number})"
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tv_name).text =
                    "${itemView.context.getString(R.string.na)} (${entity.number})"
            }
            if (entity.address != null) {
                itemView.findViewById<AppCompatTextView>(R.id.tv_address).text = "@ ${entity.address}"
            } else {
                itemView.findViewById<AppCompatTextView>(R.id.tv_address).text =
                    itemView.context.getString(R.string.na)
            }
            // Both fields format the same entity time in US locale: a 12-hour clock with AM/PM,
            // and an abbreviated month, day and year.
            itemView.findViewById<AppCompatTextView>(R.id.tv_time).text = sdfTime.format(entity.time)
            itemView.findViewById<AppCompatTextView>(R.id.tv_date).text = sdfDate.format(entity.time)
        }

        init {
            // The listener is read at click time, so one set after holders exist still gets
            // clicks; with none set, a tap does nothing.
            itemView.setOnClickListener { onItemClickListener?.onSearchAdapterItemClick(pos) }
        }
    }

    private var onItemClickListener: OnSearchAdapterItemClickListener? = null

    private val data = ArrayList<HistoryFindNumberEntity>()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.adapter_search, parent, false)
        return SearchViewHolder(itemView)
    }

    /**
     * Copies the entries into the adapter's own list, so later changes to the caller's list are
     * not shown until setData runs again.
     */
    fun setData(data: ArrayList<HistoryFindNumberEntity>) {
        this.data.clear()
        this.data.addAll(data)
        notifyDataSetChanged()
    }

    fun getDataItem(pos: Int): HistoryFindNumberEntity {
        return data[pos]
    }

    fun setOnItemClickListener(onItemClickListener: OnSearchAdapterItemClickListener) {
        this.onItemClickListener = onItemClickListener
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        holder.bindData(position)
    }
}

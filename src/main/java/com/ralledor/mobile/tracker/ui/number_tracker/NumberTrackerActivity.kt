/*
 * A screen where the user picks a country and enters a phone number, with each lookup gated behind
 * a rewarded ad and past lookups listed below. The country picker fills countryCode. The search
 * button then checks the input and shows mRewardedAd. mViewModel.findNumber runs only after a
 * reward is earned or the ad fails to show. Results come back through the two LiveData observers
 * set up in subscribeOnLiveData, which open the details screen and refresh the history list.
 * loadAd must have run before the first search tap, because mRewardedAd is lateinit, and it runs
 * again after each ad opens or fails to show.
 */
package com.ralledor.mobile.tracker.ui.number_tracker

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager

import com.ralledor.mobile.tracker.R
import com.ralledor.mobile.tracker.base.BaseActivity
import com.ralledor.mobile.tracker.dialog.LoadingDialog
import com.ralledor.mobile.tracker.extensions.disable
import com.ralledor.mobile.tracker.extensions.enable
import com.ralledor.mobile.tracker.extensions.gone
import com.ralledor.mobile.tracker.extensions.visible
import com.ralledor.mobile.tracker.ui.number_tracker.viewmodel.NumberTrackerActivityViewModel
import com.ralledor.mobile.tracker.ui.number_tracker_details.NumberTrackerDetailsActivity
import com.ralledor.mobile.tracker.utils.Result
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.ybs.countrypicker.Country
import com.ybs.countrypicker.CountryPicker
import com.ybs.countrypicker.CountryPickerListener

import kotlinx.android.synthetic.main.activity_number_tracker.*

import org.koin.android.ext.android.inject

class NumberTrackerActivity : BaseActivity(),SearchAdapter.OnSearchAdapterItemClickListener   {

    /**
     * Koin injects the view model lazily, and it overrides the property that BaseActivity
     * declares.
     */
    override val mViewModel by inject<NumberTrackerActivityViewModel>()

    private var adapter: SearchAdapter? = null
    /**
     * Holds the country code from the picker, not the dial code; an empty value means no country
     * is chosen and blocks the search.
     */
    var countryCode: String = ""
    override var isShowAd = false
    /**
     * Each loadAd call replaces this with a new instance; showing it before the first loadAd would
     * throw, which is why loadAd runs at the end of onActivityCreated.
     */
    lateinit var mRewardedAd: RewardedAd

    private var showRewardedAd = false
    private var openPosData = -1
    override fun layoutId(): Int = R.layout.activity_number_tracker

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Restores the code that onSaveInstanceState stored under the same key, so a recreated
        // screen can still search; on a fresh start it stays empty.
        countryCode = savedInstanceState?.getString("countryCode") ?: ""
        setupActionBar()
        recycler_view.layoutManager = LinearLayoutManager(this)
        adapter = SearchAdapter()
        adapter?.setOnItemClickListener(this)
        recycler_view.adapter = adapter
        country_input.setOnClickListener { view ->

            val picker = CountryPicker.newInstance("Select Country")
            val countries = Country.getAllCountries().toMutableList()
            // The list is sorted by trimmed name first, and the two pinned countries are then
            // pulled out and re-inserted at indexes 0 and 1, so the rest of the list stays
            // alphabetical.
            countries.sortBy { it.name.trim() }
            // US and India are pinned to the top of the list
            val usa = countries.firstOrNull { it.code.toLowerCase() == "us" }
            val india = countries.firstOrNull { it.code.toLowerCase() == "in" }
            countries.remove(usa)
            countries.remove(india)
            // If either code is missing from the library's list, firstOrNull gives null and the !!
            // here or on the next line throws.
            countries.add(0, usa!!)
            countries.add(1, india!!)
            picker.setCountriesList(countries)
            picker.setListener(object : CountryPickerListener {
                override fun onSelectCountry(
                    name: String,
                    code: String,
                    dialCode: String?,
                    flagDrawableResID: Int
                ) {
                    // The stored code drives the search, while the field shows the dial code and
                    // the upper-cased name; for example, name "India" is shown as "<dialCode>
                    // (INDIA)".
                    countryCode = code
                    country_input.setText("$dialCode (${name.toUpperCase()})")
                    picker.dismiss()
                    country_input_layout.isErrorEnabled = false

                }
            })
            picker.show(supportFragmentManager, "COUNTRY_PICKER")

        }

        mViewModel.getHistory()
        search_button.setOnClickListener { view ->
            if (countryCode.isEmpty()) {
                Toast.makeText(this, getString(R.string.select_country_code), Toast.LENGTH_LONG)
                    .show()

            } else if (number_input.text.toString().isEmpty()) {
                Toast.makeText(
                    this,
                    getString(R.string.pls_enter_the_phone_number),
                    Toast.LENGTH_LONG
                ).show()

            } else {
                // This flag is fresh for each tap. Only onUserEarnedReward sets it, and
                // onRewardedAdClosed reads it to decide whether the search runs.
                var watched = false
                mRewardedAd.show(this, object : RewardedAdCallback() {
                    // When the ad cannot be shown, the search still goes ahead and a new ad is
                    // requested for the next tap.
                    override fun onRewardedAdFailedToShow(errorCode: Int) {
                        super.onRewardedAdFailedToShow(errorCode)
                        mViewModel.findNumber(countryCode, number_input.text.toString())
                        loadAd()
                    }

                    // Closing the ad without earning the reward only shows a toast, so the user
                    // must tap search again.
                    override fun onRewardedAdClosed() {
                        super.onRewardedAdClosed()
                        if(watched){
                            mViewModel.findNumber(countryCode, number_input.text.toString())
                        }else{
                            Toast.makeText(this@NumberTrackerActivity, getString(R.string.show_ad), Toast.LENGTH_LONG).show()
                        }


                    }

                    // A new ad starts loading as soon as this one opens. Reassigning mRewardedAd
                    // does not detach this callback object, so the close and reward events still
                    // arrive here.
                    override fun onRewardedAdOpened() {
                        super.onRewardedAdOpened()
                        Toast.makeText(this@NumberTrackerActivity, getString(R.string.show_ad), Toast.LENGTH_LONG).show()
                        loadAd()
                    }

                    override fun onUserEarnedReward(reward: RewardItem) {
                            watched = true
                    }
                })


            }
        }

        clear_button.setOnClickListener { view ->
            AlertDialog.Builder(this)
                .setTitle(R.string.clear_history)
                .setMessage(R.string.are_u_sure_clear_history)
                .setPositiveButton(R.string.yes, object : DialogInterface.OnClickListener {
                    // Only the positive button clears the history; the negative button just closes
                    // the dialog.
                    override fun onClick(di: DialogInterface, which: Int) {
                        mViewModel.clearHistory()
                        di.dismiss()
                    }
                })
                .setNegativeButton(R.string.no, object : DialogInterface.OnClickListener {
                    override fun onClick(di: DialogInterface, which: Int) {
                        di.dismiss()
                    }
                })
                .create()
                .show()

        }

        loadAd()


    }

    /**
     * Resets showRewardedAd and loads a new ad for the unit id in resources. The load callbacks
     * record nothing, so nothing marks whether the ad has finished loading before show is called.
     */
    fun loadAd() {

        showRewardedAd = false
        mRewardedAd =
            RewardedAd(this, getString(R.string.ad_rewarded))
        val adLoadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
            override fun onRewardedAdFailedToLoad(errorCode: Int) {
                super.onRewardedAdFailedToLoad(errorCode)

            }

            override fun onRewardedAdLoaded() {
                super.onRewardedAdLoaded()

            }
        }
        mRewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)
    }

    override fun subscribeOnLiveData() {
        super.subscribeOnLiveData()
        mViewModel.historyFindNumberLiveData.observe(this, Observer {
            when (it.dataStatus) {
                // The spinner shows and the empty view hides on every history load. Success shows
                // the empty view again only when the list has no items.
                Result.DataStatus.LOADING -> {
                    loading.visible()
                    empty.gone()
                }
                Result.DataStatus.FAILURE -> {
                    loading.gone()
                    Toast.makeText(this, it.errorMessage, Toast.LENGTH_LONG).show()
                }
                Result.DataStatus.SUCCESS -> {
                    loading.gone()
                    // Assumes a SUCCESS result always carries a non-null list; a null would throw
                    // here.
                    adapter?.setData(it.data!!)
                    if (it.data!!.size <= 0) {
                        empty.visible()
                    }
                }
            }
        })


        mViewModel.findNumberResponseLiveData.observe(this, Observer {
            when (it.dataStatus) {
                Result.DataStatus.LOADING -> {
                    LoadingDialog.show(this@NumberTrackerActivity)
                    // Disabling the button while a lookup is pending stops repeated taps from
                    // starting parallel searches.
                    search_button.disable()
                }
                Result.DataStatus.FAILURE -> {
                    LoadingDialog.hide()
                    search_button.enable()
                    Toast.makeText(this, it.errorMessage, Toast.LENGTH_LONG).show()
                }
                // Opens the details screen with the response and the number that was searched,
                // then reloads the history so the new lookup shows in the list.
                Result.DataStatus.SUCCESS -> {
                    LoadingDialog.hide()
                    search_button.enable()
                    val intent = Intent(this, NumberTrackerDetailsActivity::class.java)
                    intent.putExtra("DATA", it.data)
                    intent.putExtra("PHONE_NUMBER",it.phoneNumber)
                    startActivity(intent)
                    mViewModel.getHistory()
                }
            }
        })





    }

    /**
     * Opens details for a saved history row, taking the number from the stored record. With a null
     * adapter, both extras are null.
     */
    override fun onSearchAdapterItemClick(pos: Int) {

        openPosData = pos
        val intent = Intent(this, NumberTrackerDetailsActivity::class.java)
        intent.putExtra("DATA", adapter?.getDataItem(openPosData))
        intent.putExtra("PHONE_NUMBER", adapter?.getDataItem(openPosData)?.number )
        startActivity(intent)


    }

    /**
     * Sets up the toolbar with a custom up arrow; onSupportNavigateUp maps that arrow to a normal
     * back press.
     */
    private fun setupActionBar() {
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setTitle(getString(R.string.number_tracker))
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.back_ic_sized)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Only the country code is saved; the key must match the one read in onActivityCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("countryCode", countryCode)
    }

}

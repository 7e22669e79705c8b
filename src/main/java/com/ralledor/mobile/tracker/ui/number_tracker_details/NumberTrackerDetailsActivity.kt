/*
 * Shows one saved phone lookup, read as a serialized HistoryFindNumberEntity from the launching
 * Intent's "DATA" extra, and offers invite, share and map actions on it. onActivityCreated runs
 * fillData before it wires the click listeners, so those listeners read an already-set data field.
 * The invite dialog passes the name, country ISO code and number to the view model, and the
 * observer in subscribeOnLiveData turns the returned Result into a toast. The locate button
 * forwards the same entity to the map screen and is disabled when coordinates are missing.
 */
package com.ralledor.mobile.tracker.ui.number_tracker_details

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.ralledor.mobile.tracker.R
import com.ralledor.mobile.tracker.base.BaseActivity
import com.ralledor.mobile.tracker.db.entity.HistoryFindNumberEntity
import com.ralledor.mobile.tracker.extensions.getSizeDP
import com.ralledor.mobile.tracker.ui.number_tracker_details.viewmodel.NumberTrackerDetailsActivityViewModel
import com.ralledor.mobile.tracker.utils.Result
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_number_tracker_details.*
import org.koin.android.ext.android.inject

class NumberTrackerDetailsActivity : BaseActivity() {

    /**
     * Resolved lazily by Koin and overrides the base activity's view model property.
     */
    override val mViewModel: NumberTrackerDetailsActivityViewModel by inject()

    /**
     * Set only by fillData; the nullable reads elsewhere fall back to the na string where a value
     * is missing.
     */
    private var data: HistoryFindNumberEntity? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Must run before fillData: the toolbar has to be the support action bar for fillData's
        // title change to take effect.
        setupActionBar()

        fillData()

        invite_button.setOnClickListener {

            // For a null name and number 555, the message is the question text, then the na
            // string, then (555)?.
            AlertDialog.Builder(this).setTitle(getString(R.string.send_invitation))
                .setMessage(getString(R.string.send_invitation_question) + " ${data?.name ?: getString(
                                R.string.na)} (${data?.number})?")
                .setPositiveButton(
                    R.string.yes
                ) { dialog, _ ->

                    // let's try to format number
                    mViewModel.parsePhoneAndInviteFriend(
                        data?.name ?: getString(R.string.na),
                        data?.numberCountryCodeISO!!,
                        data?.number!!
                    )

                    // The invite outcome is not handled here; the inviteFriendLiveData observer
                    // reports it.
                    dialog.dismiss()
                }.setNegativeButton(R.string.no) { dialog, _ ->
                    dialog.dismiss()
                }.create().show()

        }

        locate_button.setOnClickListener {
            val intent = Intent(this, NumberTrackerDetailsMapActivity::class.java)
            intent.run {
                // The map screen reads the entity back from the same "DATA" key; inside run, a bare
                // data would be the Intent's own data Uri.
                putExtra("DATA", this@NumberTrackerDetailsActivity.data)
                startActivity(this)
            }
        }

    }

    override fun subscribeOnLiveData() {
        super.subscribeOnLiveData()

        // Only SUCCESS and FAILURE produce a toast; any other status passes through the when
        // silently.
        mViewModel.inviteFriendLiveData.observe(this, Observer { res ->

            when (res.dataStatus) {
                Result.DataStatus.SUCCESS -> {
                    Toast.makeText(this, getString(R.string.invite_sent), Toast.LENGTH_LONG)
                        .show()
                }
                Result.DataStatus.FAILURE -> {
                    Toast.makeText(this, res.errorMessage!!, Toast.LENGTH_LONG)
                        .show()
                }

            }

        })

    }

    private fun setupActionBar() {
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            title = getString(R.string.number_tracker)
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.back_ic_sized)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        val inflater = menuInflater
        inflater.inflate(R.menu.menu_number_tracker_details, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.share -> {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                // Text is built line by line: name or na, the number, then address and carrier
                // only when non-null, e.g. na\n555\nCarrierX.
                var str = ""

                val name = data?.name
                str += name ?: getString(R.string.na)
                // Common information
                str += "\n${data?.number}"
                data?.address?.let { address ->
                    str += "\n$address"
                }
                data?.carrier?.let { carrier ->
                    str += "\n$carrier"
                }

                intent.putExtra(Intent.EXTRA_TEXT, str)
                intent.type = "text/plain"
                // A null chooser title leaves the system's default prompt.
                startActivity(Intent.createChooser(intent, null))
                true
            }

            else -> {

                // Items not handled here, including home, go to the superclass.
                super.onOptionsItemSelected(item)

            }
        }
    }

    /**
     * The Up arrow acts exactly like Back.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun fillData() {
        // The extra must be present; casting a missing value to this non-null type throws.
        data = intent.getSerializableExtra("DATA") as HistoryFindNumberEntity

        data?.apply {

            // Replaces the generic title set in setupActionBar with the contact's name.
            supportActionBar?.title = name ?: getString(R.string.na)

            tv_number.text = number
            tv_carrier.text = carrier ?: getString(R.string.na)
            tv_type.text = type ?: getString(R.string.na)
            tv_address.text = address ?: getString(R.string.na)
            tv_education.text = education ?: getString(R.string.na)
            tv_relationship.text = relationShip ?: getString(R.string.na)

            image?.let { img ->
                iv_ava.colorFilter = null
                iv_ava.setPadding(0, 0, 0, 0)
                iv_ava.scaleType = ImageView.ScaleType.CENTER_CROP
                val builder = when {
                    img.startsWith("http", true) -> {
                        Glide.with(this@NumberTrackerDetailsActivity).load(img)
                    }
                    else -> {
                        Glide.with(this@NumberTrackerDetailsActivity)
                            .load("http://" + img)
                    }
                }

                // Glide crops to a circle and requests a 160x160 pixel image.
                builder
                    .circleCrop()
                    .override(160, 160)
                    .into(iv_ava)
            } ?: run {
                // No image: show the placeholder avatar
                iv_ava.setColorFilter(ContextCompat.getColor(this@NumberTrackerDetailsActivity, R.color.white))
                iv_ava.scaleType = ImageView.ScaleType.FIT_CENTER
                iv_ava.setImageResource(R.drawable.ic_user)
                // The icon is inset by getSizeDP(20f), truncated to Int, on all four sides.
                iv_ava.setPadding(
                    iv_ava.getSizeDP(20f).toInt(),
                    iv_ava.getSizeDP(20f).toInt(),
                    iv_ava.getSizeDP(20f).toInt(),
                    iv_ava.getSizeDP(20f).toInt()
                )
            }

            // If either coordinate is missing, the map cannot be shown, so the button is disabled
            // and dimmed to 40% opacity; otherwise it keeps its layout state.
            if (lat == null || lon == null) {
                locate_button.isEnabled = false
                locate_button.alpha = 0.4f
            }

        }

    }

    /**
     * Names the layout that holds the toolbar, tv_ text views, iv_ava and the buttons used above.
     */
    override fun layoutId(): Int = R.layout.activity_number_tracker_details
}

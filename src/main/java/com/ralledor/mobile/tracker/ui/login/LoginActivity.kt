/*
 * Runs a two-step sign-in screen: the user enters a name, a country dial code and a phone number,
 * and after confirming in a dialog the view model's signIn is called. A sign-in result on
 * signInLiveData is stored in userData and swaps the login card for an animated one-time-code
 * card. The four single-character digit fields are filled by hand or from
 * SMSBroadcastReceiver.otpLiveData, then sent through verifyOTP with the recid and userid taken
 * from userData. A verify status of 1 opens MainActivity and closes this screen, while 0 shows a
 * failure message. The activity itself is the text watcher for seven fields and the click listener
 * for three buttons, so its handlers branch on focus and view id.
 */
package com.ralledor.mobile.tracker.ui.login

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer

import com.ralledor.mobile.tracker.R
import com.ralledor.mobile.tracker.base.BaseActivity
import com.ralledor.mobile.tracker.broadcast.SMSBroadcastReceiver
import com.ralledor.mobile.tracker.data.response.SignInResponseData
import com.ralledor.mobile.tracker.data.response.VerifyOTPResponseData
import com.ralledor.mobile.tracker.extensions.disable
import com.ralledor.mobile.tracker.extensions.enable
import com.ralledor.mobile.tracker.extensions.gone
import com.ralledor.mobile.tracker.extensions.invisible
import com.ralledor.mobile.tracker.extensions.visible
import com.ralledor.mobile.tracker.ui.login.viewmodel.LoginActivityViewModelImpl
import com.ralledor.mobile.tracker.ui.main.MainActivity
import com.ralledor.mobile.tracker.utils.AppSignatureHelper
import com.ralledor.mobile.tracker.utils.ViewState
import com.ybs.countrypicker.Country
import com.ybs.countrypicker.CountryPicker
import com.ybs.countrypicker.CountryPickerListener

import kotlinx.android.synthetic.main.activity_login.*

import org.koin.android.ext.android.inject

class LoginActivity : BaseActivity(),
    TextWatcher,
    View.OnClickListener {

    /**
     * Supplied by Koin through lazy injection and exposed as the base class's view model property.
     */
    override val mViewModel: LoginActivityViewModelImpl by inject()

    /**
     * Sign-in response kept between the two steps; the submit branch of onClick reads recid and
     * userid from it, so a code can only be sent after signInLiveData has delivered.
     */
    private var userData: SignInResponseData? = null

    /**
     * Holds the picker's dial code, not the country's letter code; it is saved under "countryCode"
     * so a recreated activity keeps it.
     */
    var countryCode: String? = null

    override fun layoutId(): Int = R.layout.activity_login

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Null on a first launch, so a country must be picked before the dialog's Yes button can
        // call signIn.
        countryCode = savedInstanceState?.getString("countryCode")
        sign_in_button.setOnClickListener(this)

        submit_button.setOnClickListener(this)
        cancel_button.setOnClickListener(this)

        // Stays disabled until all four digit fields hold text; afterTextChanged and LOADING_OFF
        // re-enable it by that same test.
        submit_button.disable()

        Log.i("sk", AppSignatureHelper(this).appSignatures.toString())

        // Lets the layout draw behind a transparent status bar.
        window.apply {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            statusBarColor = Color.TRANSPARENT
        }

        country_input.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                val picker: CountryPicker = CountryPicker.newInstance("Select Country")
                val countryList: MutableList<Country> = ArrayList(Country.getAllCountries())
                // Sorts by trimmed name, so leading spaces in a name don't change its place.
                countryList.sortBy { country -> country.name.trim() }

                // US and India are moved to the top of the list
                val us = countryList.firstOrNull { it.code.toLowerCase() == "us" }
                val india = countryList.firstOrNull { it.code.toLowerCase() == "in" }

                // Removing before re-inserting keeps each country once, ending with US at index 0
                // and India at index 1.
                countryList.remove(us)
                countryList.remove(india)

                countryList.add(0, us!!)
                countryList.add(1, india!!)

                picker.setCountriesList(countryList)

                picker.setListener(object: CountryPickerListener{
                    override fun onSelectCountry(name: String?, code: String?, dialCode: String?, flagDrawableResID: Int) {
                        countryCode = dialCode
                        // Shows the dial code followed by the upper-cased name in parentheses,
                        // e.g. "+91 (INDIA)".
                        country_input.setText("$dialCode (${name!!.toUpperCase()})")
                        picker.dismiss()

                        // setText does call afterTextChanged, but that only clears this error when
                        // country_input has focus, so it is cleared here directly.
                        country_input_layout.isErrorEnabled = false
                    }
                })

                picker.show(supportFragmentManager, "COUNTRY_PICKER")
            }

        })

        // Needed so links in the HTML note respond to taps.
        note.movementMethod = LinkMovementMethod.getInstance()
        note.text = Html.fromHtml(getString(R.string.note_login))

        digit_1.addTextChangedListener(this)
        digit_2.addTextChangedListener(this)
        digit_3.addTextChangedListener(this)
        digit_4.addTextChangedListener(this)

        name_input.addTextChangedListener(this)
        country_input.addTextChangedListener(this)
        phone_input.addTextChangedListener(this)

        // Setting the error text turns the error on, and the lines below turn it off again, so the
        // message is prepared but hidden until a field is emptied.
        name_input_layout.error = getString(R.string.field_must_not_be_empty)
        country_input_layout.error = getString(R.string.field_must_not_be_empty)
        phone_input_layout.error = getString(R.string.field_must_not_be_empty)

        name_input_layout.isErrorEnabled = false
        country_input_layout.isErrorEnabled = false
        phone_input_layout.isErrorEnabled = false
    }

    override fun onViewStateChanged(viewState: ViewState?) {
        // LOADING_VIEW blocks both buttons during a request, and LOADING_OFF re-enables submit
        // only when all four digits are filled; other loading states change nothing. An error
        // message is toasted whatever the loading state.
        viewState?.let { state ->
            when (state.loading) {
                ViewState.ViewStateLoading.LOADING_VIEW -> {
                    submit_button.disable()
                    sign_in_button.disable()
                    silent_progress_1.visible()
                }
                ViewState.ViewStateLoading.LOADING_OFF -> {
                    if (digit_1.text!!.length > 0 && digit_2.text!!.length > 0 && digit_3.text!!.length > 0 && digit_4.text!!.length > 0) {
                        submit_button.enable()
                    }

                    sign_in_button.enable()
                    silent_progress_1.gone()
                }
                else -> {
                }
            }

            state.errorMessage?.let {
                Toast.makeText(this, it, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun subscribeOnLiveData() {
        super.subscribeOnLiveData()

        // Each sign-in result replaces userData and slides in the code card.
        mViewModel.signInLiveData.observe(this, object : Observer<SignInResponseData> {
            override fun onChanged(data: SignInResponseData?) {
                userData = data
                showOTPCard(true)
            }
        })

        SMSBroadcastReceiver.otpLiveData.observe(this, object : Observer<String> {
            override fun onChanged(otp: String?) {
                // The code is split into its first four characters, one per field, so it must have
                // at least four; each setText runs afterTextChanged and so updates the submit
                // button.
                otp?.let { code ->
                    digit_1.setText(code.substring(0, 1))
                    digit_2.setText(code.substring(1, 2))
                    digit_3.setText(code.substring(2, 3))
                    digit_4.setText(code.substring(3, 4))

                    // Submits the code straight away without waiting for a tap.
                    submit_button.performClick()

                    // Clearing the shared value keeps a later observer, such as a recreated
                    // activity, from refilling and resubmitting the same code; the null is skipped
                    // by the let above.
                    SMSBroadcastReceiver.otpLiveData.postValue(null)
                }

            }
        })

        mViewModel.verifyOTPLiveData.observe(this, object : Observer<VerifyOTPResponseData> {
            override fun onChanged(data: VerifyOTPResponseData?) {
                // Status 1 means the code was accepted and 0 means it was rejected; any other
                // value does nothing.
                when (data!!.status) {
                    1 -> {
                        val intent = Intent(this@LoginActivity, MainActivity::class.java)
                        startActivity(intent)
                        // Closing this screen keeps Back from returning to it after sign-in.
                        finish()
                    }
                    0 -> {
                        otp_failure_message.visible()
                    }
                }
            }
        })
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.cancel_button -> {
                // Clearing the digits makes the next code start empty; each clear runs
                // afterTextChanged, which disables submit again.
                showOTPCard(false)
                digit_1.setText("")
                digit_2.setText("")
                digit_3.setText("")
                digit_4.setText("")
            }
            R.id.submit_button -> {
                val first = digit_1.text.toString()
                val second = digit_2.text.toString()
                val third = digit_3.text.toString()
                val fourth = digit_4.text.toString()

                // Joins the fields in order, e.g. "4", "7", "0", "2" gives "4702".
                val otp = "$first$second$third$fourth"

                mViewModel.verifyOTP(this.userData?.recid!!, this.userData?.userid!!, otp, this.userData)
            }
            R.id.sign_in_button -> {
                // All three fields are checked before returning, so every empty field is flagged
                // at once rather than only the first.
                var errorCount: Int = 0

                if (name_input.text!!.length == 0) {
                    name_input_layout.error = getString(R.string.field_must_not_be_empty)
                    errorCount++
                }

                if (country_input.text!!.length == 0) {
                    errorCount++
                    country_input_layout.error = getString(R.string.field_must_not_be_empty)
                }

                if (phone_input.text!!.length == 0) {
                    errorCount++
                    phone_input_layout.error = getString(R.string.field_must_not_be_empty)
                }

                if (errorCount > 0) {
                    return
                }

                val dialog = AlertDialog.Builder(this)
                    .setTitle(getString(R.string.verification))
                    .setMessage(getString(R.string.verification_dialog, "${countryCode}-${phone_input.text}"))
                    .setPositiveButton(getString(R.string.yes), object: DialogInterface.OnClickListener {
                        override fun onClick(p0: DialogInterface?, p1: Int) {
                            // Runs only after Yes; the result comes back through signInLiveData,
                            // not from this call.
                            mViewModel.signIn(name_input.text.toString(), countryCode!!, phone_input.text.toString())
                        }
                    })
                    .setNegativeButton(getString(R.string.no), object: DialogInterface.OnClickListener {
                        override fun onClick(p0: DialogInterface?, p1: Int) {
                            p0?.dismiss()
                        }
                    })
                    .create()

                dialog.show()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("countryCode", countryCode)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    /**
     * The watcher can't tell which field changed, so it uses focus instead. Submit's state is
     * first worked out again from all four digits. In the digit fields, typing moves focus forward
     * and emptying a field moves it back: a character in digit_2 moves to digit_3, and clearing
     * digit_3 moves to digit_2. digit_1 only moves forward and digit_4 only moves back. Any digit
     * edit also hides the failure message.
     */
    override fun afterTextChanged(s: Editable?) {
        if (digit_1.text!!.length > 0 && digit_2.text!!.length > 0 && digit_3.text!!.length > 0 && digit_4.text!!.length > 0) {
            submit_button.enable()
        } else {
            submit_button.disable()
        }

        if (digit_1.hasFocus() || digit_2.hasFocus() || digit_3.hasFocus() || digit_4.hasFocus()) {
            otp_failure_message.gone()
            if (digit_1.hasFocus()) {
                if (digit_1.text.toString().length > 0) {
                    digit_2.requestFocus()
                }
            } else if (digit_2.hasFocus()) {
                if (digit_2.text.toString().length > 0) {
                    digit_3.requestFocus()
                } else {
                    digit_1.requestFocus()
                }
            } else if (digit_3.hasFocus()) {
                if (digit_3.text.toString().length > 0) {
                    digit_4.requestFocus()
                } else {
                    digit_2.requestFocus()
                }
            } else if (digit_4.hasFocus()) {
                if (digit_4.text.toString().length == 0) {
                    digit_3.requestFocus()
                }
            }
        } else if (name_input.hasFocus()) {
            // For the three sign-in fields, emptying the focused field shows its error and typing
            // into it hides that error.
            if (s!!.length==0) {
                name_input_layout.error = getString(R.string.field_must_not_be_empty)
            } else {
                name_input_layout.isErrorEnabled = false
            }
        } else if (country_input.hasFocus()) {
            if (s!!.length==0) {
                country_input_layout.error = getString(R.string.field_must_not_be_empty)
            } else {
                country_input_layout.isErrorEnabled = false
            }
        } else if (phone_input.hasFocus()) {
            if (s!!.length==0) {
                phone_input_layout.error = getString(R.string.field_must_not_be_empty)
            } else {
                phone_input_layout.isErrorEnabled = false
            }
        }
    }

    /**
     * Crossfades and slides the two cards in 175 ms: showing moves the login card up by 120 while
     * it fades out, and the code card rises from 120 to 0 while it fades in; hiding plays the
     * reverse.
     */
    private fun showOTPCard(show: Boolean) {

        if (show) {
            // Starts the incoming card at zero alpha so it doesn't flash at full opacity before
            // the animator's first frame.
            card_verify.alpha = 0f
        } else {
            card.alpha = 0f
        }

        val cardLoginAnimY = ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, *if (show) floatArrayOf(0f, -120f) else floatArrayOf(-120f, 0f))

        val cardVerifyAnimY = ObjectAnimator.ofFloat(card_verify, View.TRANSLATION_Y, *if (show) floatArrayOf(120f, 0f) else floatArrayOf(0f, 120f))

        val cardLoginAlpha = ObjectAnimator.ofFloat(card, View.ALPHA, *if (show) floatArrayOf(1f, 0f) else floatArrayOf(0f, 1f))


        val cardVerifyAlpha = ObjectAnimator.ofFloat(card_verify, View.ALPHA, *if (show) floatArrayOf(0f, 1f) else floatArrayOf(1f, 0f))


        val animatorSet = AnimatorSet().apply {
            // The duration and interpolator set on the AnimatorSet apply to all four child
            // animators.
            duration = 175
            interpolator = LinearInterpolator()
            addListener(object: Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {}
                override fun onAnimationEnd(animation: Animator?) {
                    // At the end only the card on screen is enabled; the login card is made
                    // invisible and keeps its layout space, while the code card is removed from
                    // layout.
                    if (show) {
                        card.isEnabled = false
                        card_verify.isEnabled = true

                        card.invisible()
                    } else {
                        card.isEnabled = true
                        card_verify.isEnabled = false

                        card_verify.gone()
                    }
                }

                override fun onAnimationCancel(animation: Animator?) {}

                override fun onAnimationStart(animation: Animator?) {
                    // Both cards are shown during the transition but disabled, so neither takes
                    // input mid-animation.
                    card_verify.isEnabled = false
                    card.isEnabled = false

                    card_verify.visible()
                    card.visible()
                }
            })
        }

        animatorSet.playTogether(cardLoginAnimY, cardLoginAlpha, cardVerifyAlpha, cardVerifyAnimY)
        animatorSet.start()
    }
}

/*
 * Declares the two login calls a screen makes: signIn sends a name and phone number, and verifyOTP
 * sends the one-time code together with the sign-in result.
 */
package com.ralledor.mobile.tracker.ui.login.viewmodel

import android.annotation.SuppressLint
import com.ralledor.mobile.tracker.data.response.SignInResponseData

interface LoginActivityViewModel {
    @SuppressLint("CheckResult")
    fun signIn(name: String, codeCountry: String, phoneNumber: String)

    @SuppressLint("CheckResult")
    fun verifyOTP(recId: String, userId: String, otp: String, userData: SignInResponseData?)
}

/*
 * Reads the text delivered by the SMS Retriever broadcast, takes the first run of four digits from
 * it and publishes that through a shared LiveData, from which observers read the one-time code.
 */
package com.ralledor.mobile.tracker.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.lifecycle.MutableLiveData

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

import java.util.regex.Pattern

class SMSBroadcastReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Kept in the companion object, so all receiver instances post to one stream and observers
         * subscribe without holding a receiver.
         */
        val otpLiveData = MutableLiveData<String>()
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val extras: Bundle? = intent?.extras
        val status = extras?.get(SmsRetriever.EXTRA_STATUS) as Status?

        if (status!!.statusCode == CommonStatusCodes.SUCCESS) {
            //This means SMS message received without mistake
            val message = extras?.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String?
            val pattern = Pattern.compile("(\\d{4})") //4 Digits Otp Pattern

            val matcher = pattern.matcher(message)

            // Only the first match counts, and the pattern has no word boundaries, so for "code
            // 12345" the posted value is "1234".
            if (matcher.find()) {
                val otp =
                    matcher.group(0) //This will return the pattern matched from the message.
                otpLiveData.postValue(otp) //Sets the otp code.
            }
        }
    }
}

/*
 * Handles an accept or deny tap on an invite notification: it dismisses that notification and
 * hands the choice to ApproveOrDenyInviteWorkManager as a one-time background job carrying the
 * notification id and the decision.
 */
package com.ralledor.mobile.tracker.broadcast

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.ralledor.mobile.tracker.workmanagers.ApproveOrDenyInviteWorkManager

//This class receive the Accept or Deny request push notification event and calls the ApproveOrDenyInviteWorkManager
class CheckRequestBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            val manager: NotificationManager =
                context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The ID extra both names the notification to cancel and is passed on to the worker; a
            // missing extra gives 0.
            val id: Int = intent.getIntExtra("ID", 0)
            manager.cancel(id)

            // A missing INVITE_ACTION extra counts as a deny.
            val isAccepted: Boolean = intent.getBooleanExtra("INVITE_ACTION", false)

            OneTimeWorkRequest.Builder(ApproveOrDenyInviteWorkManager::class.java)
                .addTag(ApproveOrDenyInviteWorkManager.TAG)
                .setInputData(Data.Builder().apply {
                    putInt(ApproveOrDenyInviteWorkManager.INTENT_INT_ID, id)
                    putBoolean(ApproveOrDenyInviteWorkManager.INTENT_BOOL_APPROVE, isAccepted)
                }.build()).build().let {
                    WorkManager.getInstance(context).enqueue(it)
                }


        }
    }
}

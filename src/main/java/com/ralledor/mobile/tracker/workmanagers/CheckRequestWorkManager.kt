/*
 * Polls the server for pending invitations addressed to the stored user and posts one
 * high-priority notification per invitation, each with approve and deny buttons. doWork fetches
 * the list and calls buildNotification for each entry. buildNotification wraps two broadcasts to
 * CheckRequestBroadcastReceiver that carry the person id and the choice, makes sure the
 * notification channel exists, and shows the notification keyed by that id.
 */
package com.ralledor.mobile.tracker.workmanagers

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.ralledor.mobile.tracker.R
import com.ralledor.mobile.tracker.broadcast.CheckRequestBroadcastReceiver
import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs
import com.ralledor.mobile.tracker.network.api.MTrackerAPI
import com.ralledor.mobile.tracker.ui.splash.SplashActivity

import org.koin.core.KoinComponent
import org.koin.core.inject

class CheckRequestWorkManager(context: Context, workerParams: WorkerParameters) : Worker(context,
    workerParams), KoinComponent {


    private val prefs: MTrackerPrefs by inject()
    private val apiService: MTrackerAPI by inject()

    companion object {
        @JvmField
        val TAG: String = "ChckRqstWorkManager"
    }

    override fun doWork(): ListenableWorker.Result {

        val user = prefs.getUser()
        if (user != null) {
            // With no stored user the job succeeds without calling the server. An unsuccessful
            // response returns retry before the body is read.
            val response = apiService.checkRequest(user.recid!!, user.userid!!).blockingGet()
            if (!response.isSuccessful) {
                return ListenableWorker.Result.retry()
            }
            if (response.body()!!.size > 0) {
                Log.i(TAG, "Not empty")
                for (i in 0 until response.body()!!.size) {
                    // Each entry's text is its personDetails, a space, then the localized phrase.
                    // personId serves as both the notification id and the request-code seed, so
                    // duplicate ids in the list overwrite each other.
                    buildNotification(response.body()!![i].personDetails + " " + applicationContext.getString(R.string.wish_to_add_you), response.body()!![i].personId)
                }
            }
        }

        return ListenableWorker.Result.success()
    }

    private fun buildNotification(name: String, id: Int) {
        // intents
        val approvedIntent = Intent(applicationContext, CheckRequestBroadcastReceiver::class.java)
        // Both intents share action and component and differ only in the boolean extra, which
        // Intent equality ignores. The receiver tells approve from deny by that extra.
        approvedIntent.action = "INVITE_ACTION"
        approvedIntent.putExtra("INVITE_ACTION", true)
        approvedIntent.putExtra("ID", id)

        val deniedIntent = Intent(applicationContext, CheckRequestBroadcastReceiver::class.java)
        deniedIntent.action = "INVITE_ACTION"
        deniedIntent.putExtra("INVITE_ACTION", false)
        deniedIntent.putExtra("ID", id)

        // pending intents; the two intents differ only in extras, so they need distinct request codes
        val approvePendingIntent = PendingIntent.getBroadcast(
            applicationContext,
            id * 2,
            approvedIntent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        // Approve gets even codes and deny gets odd ones, so for id 5 the codes are 10 and 11,
        // unique per id. FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same code,
        // so its extras are replaced.
        val deniedPendingIntent = PendingIntent.getBroadcast(
            applicationContext,
            id * 2 + 1,
            deniedIntent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )

        // Runs before every notification. Creating a channel that already exists with the same id
        // has no effect, and on API 26+ the channel must exist before notify or nothing is shown.
        createNotificationChannel()
        val splashIntent = Intent(applicationContext, SplashActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // Tapping the notification body opens SplashActivity in a fresh task. Request code 0 and
        // flags 0 make all these notifications share one PendingIntent.
        val splashPendingIntent =
            PendingIntent.getActivity(applicationContext, 0, splashIntent, 0)
        // The channel id must match the one created in createNotificationChannel. setAutoCancel
        // removes the notification when its body is tapped.
        val notification: Notification = NotificationCompat.Builder(
            applicationContext,
            "CheckRequestForInvitations"
        )
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(applicationContext.getString(R.string.invitation))
            .setContentText(name)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(splashPendingIntent)
            .addAction(
                R.drawable.ic_check_black_24dp,
                applicationContext.getString(R.string.approve),
                approvePendingIntent
            )
            .addAction(
                R.drawable.ic_deny_black_24dp,
                applicationContext.getString(R.string.deny),
                deniedPendingIntent
            )
            .setAutoCancel(true)
            .build()
        val notificationManager = NotificationManagerCompat.from(applicationContext)

        // Notifying with the person id replaces any notification already shown for that person
        // instead of adding a second one.
        notificationManager.notify(id, notification)
    }


    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Checking new invitations"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val descriptionText = "Checking new invitations"
            // On API 26+ the channel, not the builder, fixes importance, vibration and lights, and
            // the importance of an existing channel id cannot be changed by creating it again.
            val mChannel = NotificationChannel("CheckRequestForInvitations", name, importance).apply {
                description = descriptionText
                enableVibration(true)
                enableLights(true)
                setShowBadge(true)

            }
            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(mChannel)
        }
    }
}

/*
 * Runs as a background job that sends the stored user's approve or deny answer for one invitation
 * to the server. It reads the invitation id and the choice from the work input data, and asks
 * WorkManager to retry when the server's response is unsuccessful.
 */
package com.ralledor.mobile.tracker.workmanagers

import android.content.Context
import android.util.Log

import androidx.work.ListenableWorker
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.ralledor.mobile.tracker.data.preferences.MTrackerPrefs
import com.ralledor.mobile.tracker.network.api.MTrackerAPI

import org.koin.core.KoinComponent
import org.koin.core.inject

class ApproveOrDenyInviteWorkManager(context: Context, workerParams: WorkerParameters) : Worker(context,
    workerParams), KoinComponent {
    private val apiService: MTrackerAPI by inject()
    private val prefs: MTrackerPrefs by inject()

    companion object {
        @JvmField
        val TAG = "AODWorkManager"
        @JvmField
        val INTENT_INT_ID = "ID"
        @JvmField
        val INTENT_BOOL_APPROVE = "APPROVE"
    }

    override fun doWork(): ListenableWorker.Result {
        Log.i(TAG, inputData.getInt(INTENT_INT_ID, 0).toString())
        Log.i(TAG, inputData.getBoolean(INTENT_BOOL_APPROVE, false).toString())

        // If the flag is missing it reads as false, so the request is denied; a missing id reads
        // as 0.
        val approve = inputData.getBoolean(INTENT_BOOL_APPROVE, false)
        val id = inputData.getInt(INTENT_INT_ID, 0)

        val user = prefs.getUser()
        val response = if (approve) {
            // Both ids of the stored user are force-unwrapped, so a missing user or id throws
            // rather than returning a result. blockingGet waits for the call on the worker's
            // background thread.
            apiService.approveRequest(user?.recid!!, user.userid!!, id.toString()).blockingGet()
        } else {
            apiService.denyRequest(user?.recid!!, user.userid!!, id.toString()).blockingGet()
        }

        // Only the HTTP status is checked here. An unsuccessful response schedules another attempt
        // under WorkManager's backoff, while a thrown network error is not caught.
        if (!response.isSuccessful) {
            return ListenableWorker.Result.retry()
        }

        return ListenableWorker.Result.success()
    }

}

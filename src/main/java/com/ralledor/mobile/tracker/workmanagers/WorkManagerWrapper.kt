package com.ralledor.mobile.tracker.workmanagers

import android.content.Context
import androidx.work.WorkManager

object WorkManagerWrapper {

    /**
     * Cancels the invitation checks and any pending approve or deny the app has enqueued.
     */
    fun cancelAllWorkManagers(context: Context) {
        WorkManager.getInstance(context).cancelAllWork()
    }
}

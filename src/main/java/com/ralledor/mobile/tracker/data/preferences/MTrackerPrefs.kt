/*
 * Stores the signed-in user's two ids, the location-sharing flag and the push token in one private
 * SharedPreferences file named after the package, with every write applied asynchronously. getUser
 * rebuilds the user only when a user id is stored, and clear erases every key in the file.
 */
package com.ralledor.mobile.tracker.data.preferences

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import com.ralledor.mobile.tracker.data.response.SignInResponseData

class MTrackerPrefs(private val context: Application) {

    fun saveUser(user: SignInResponseData) {
        sharedPreferences.edit()
            .putString(PREF_RECID, user.recid)
            .putString(PREF_USERID, user.userid)
            .apply()
    }
    fun enableShareLocation(enable: Boolean) {
        sharedPreferences.edit()
            .putBoolean(PREF_SHARE_LOCATION, enable)
            .apply()
    }

    fun savePushNotificationsToken(pushNotificationsToken: String?) {
        sharedPreferences.edit()
            .putString(PREF_PUSH_NOTIFICATION_TOKEN, pushNotificationsToken)
            .apply()
    }

    /**
     * Defaults to true, so sharing counts as on until enableShareLocation(false) is saved.
     */
    val isEnabledShareLocation: Boolean
    get() = sharedPreferences.getBoolean(PREF_SHARE_LOCATION, true)


    private val PREF_RECID = "pref_recid"
    private val PREF_USERID = "pref_userid"
    private val PREF_SHARE_LOCATION = "pref_share_location"
    private val PREF_PUSH_NOTIFICATION_TOKEN = "pref_push_notifications_token"
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)

    fun getPushNotificationsToken(): String? {
        return sharedPreferences.getString(PREF_PUSH_NOTIFICATION_TOKEN, null);
    }


    fun clear() {
        sharedPreferences.edit().clear().apply()
    }
    /**
     * A user counts as saved only when its user id is stored; the record id is then expected to be
     * present as well.
     */
    fun getUser(): SignInResponseData? {
        return if (sharedPreferences.getString(PREF_USERID, null) == null) null else SignInResponseData(
            sharedPreferences.getString(PREF_RECID, null)!!,
            sharedPreferences.getString(PREF_USERID, null)!!
        )
    }
}

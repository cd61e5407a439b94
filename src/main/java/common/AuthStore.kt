/*
 * Keeps the signed-in session and the chosen API base URL in one private SharedPreferences file,
 * and reads it afresh on every call. Missing string keys read as empty strings and a missing vip
 * flag as false; an empty token is how callers tell that no one is signed in.
 */
package common

import android.content.Context

/** The saved session (token and user info) and the API base URL. */
object AuthStore {
    private fun prefs(context: Context) = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    fun getToken(context: Context): String = prefs(context).getString("token", "")!!
    /**
     * apply() writes to disk in the background, but the next get sees the new value at once.
     */
    fun saveToken(context: Context, token: String) = prefs(context).edit().putString("token", token).apply()
    fun getUserName(context: Context): String = prefs(context).getString("userName", "")!!
    fun setUserName(context: Context, userName: String) = prefs(context).edit().putString("userName", userName).apply()
    fun getExpiredTime(context: Context): String = prefs(context).getString("expiredTime", "")!!
    fun setExpiredTime(context: Context, time: String) = prefs(context).edit().putString("expiredTime", time).apply()
    fun isVip(context: Context) = prefs(context).getBoolean("vip", false)
    fun setVip(context: Context, vip: Boolean) = prefs(context).edit().putBoolean("vip", vip).apply()
    fun getBaseUrl(context: Context): String = prefs(context).getString("baseUrl", "")!!
    fun setBaseUrl(context: Context, url: String) = prefs(context).edit().putString("baseUrl", url).apply()

    /** Ends the saved session; the base URL stays. */
    fun clear(context: Context) =
        prefs(context).edit().remove("token").remove("userName").remove("expiredTime").remove("vip").apply()
}

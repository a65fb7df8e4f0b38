/*
 * Keeps the login session and the server address in one private SharedPreferences file. The
 * session is saved and cleared as a group of three keys, and it only loads when all three are
 * present. The server setting lives under separate keys that clear leaves alone.
 * AppDatabase.appContext must already be set when a TokenStorage is created.
 */
package com.calvalix.tk.storage

import android.content.Context
import com.calvalix.tk.database.AppDatabase

/**
 * The stored session and the saved server setting, in the app's SharedPreferences.
 * clear() drops the session only; the server setting stays.
 */
class TokenStorage {
    /**
     * Read once at construction, so appContext must be ready by then.
     */
    private val prefs = AppDatabase.appContext.getSharedPreferences("teamtalk", Context.MODE_PRIVATE)

    fun saveSession(token: String, uid: String, userJson: String) {
        // apply() writes in the background, though later reads in this process already see the new
        // values.
        prefs.edit().putString(KEY_TOKEN, token).putString(KEY_UID, uid).putString(KEY_USER, userJson).apply()
    }

    /** token, uid and user JSON, or null when any is missing. */
    fun loadSession(): Triple<String, String, String>? {
        // Any missing key makes the whole session null, so a half-written session is never
        // returned.
        val token = prefs.getString(KEY_TOKEN, null) ?: return null
        val uid = prefs.getString(KEY_UID, null) ?: return null
        val user = prefs.getString(KEY_USER, null) ?: return null
        return Triple(token, uid, user)
    }

    fun clear() {
        // Removes only the session keys, which keeps the server setting for the next login.
        prefs.edit().remove(KEY_TOKEN).remove(KEY_UID).remove(KEY_USER).apply()
    }

    fun loadSavedServerBaseUrl(): String? = prefs.getString(KEY_BASE_URL, null)

    fun loadSavedTcpHost(): String? = prefs.getString(KEY_TCP_HOST, null)

    /**
     * An unset port reads as 0, and any value of 0 or below becomes null. For example, 0 gives
     * null and 5100 gives 5100.
     */
    fun loadSavedTcpPort(): Int? = prefs.getInt(KEY_TCP_PORT, 0).takeIf { it > 0 }

    fun saveServerConfig(baseUrl: String, tcpHost: String, tcpPort: Int) {
        // The three settings are written in one edit.
        prefs.edit().putString(KEY_BASE_URL, baseUrl).putString(KEY_TCP_HOST, tcpHost).putInt(KEY_TCP_PORT, tcpPort).apply()
    }

    private companion object {
        const val KEY_TOKEN = "access_token"
        const val KEY_UID = "uid"
        const val KEY_USER = "user_json"
        const val KEY_BASE_URL = "server_base_url"
        const val KEY_TCP_HOST = "tcp_host"
        const val KEY_TCP_PORT = "tcp_port"
    }
}

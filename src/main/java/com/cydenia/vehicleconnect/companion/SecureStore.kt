package com.cydenia.vehicleconnect.companion

import android.content.Context

/**
 * Key-value strings kept in the app's private preferences: the account session, the pending
 * invitation, the paired vehicle and the push link.
 */
class SecureStore(context: Context) {
    private val preferences = context.getSharedPreferences("jconnect_secure_store", Context.MODE_PRIVATE)

    fun get(key: String): String? = preferences.getString(key, null)

    fun put(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }
}

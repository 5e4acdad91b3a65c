package com.garsanix.talrefen.data

import android.content.Context
import android.content.SharedPreferences

/** Source passwords, kept apart from the sources in the app's private storage. */
object CredentialVault {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("iptv.credentials", Context.MODE_PRIVATE)
    }

    fun password(id: String): String? = prefs.getString(id, null)

    fun savePassword(password: String, id: String) {
        prefs.edit().putString(id, password).apply()
    }

    fun deletePassword(id: String) {
        prefs.edit().remove(id).apply()
    }
}

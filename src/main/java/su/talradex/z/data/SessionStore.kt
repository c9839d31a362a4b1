/*
 * Keeps the access and refresh tokens in a private SharedPreferences file and reports login state
 * from them; isLoggedIn needs a non-blank access token.
 */
package su.talradex.z.data

import android.content.Context

/** Access and refresh tokens, kept in SharedPreferences. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("z_session", Context.MODE_PRIVATE)

    fun getAccess(): String? = prefs.getString(KEY_ACCESS, null)

    fun getRefresh(): String? = prefs.getString(KEY_REFRESH, null)

    fun saveTokens(access: String, refresh: String) {
        // apply() writes in the background, while getAccess and getRefresh see the new values at
        // once.
        prefs.edit().putString(KEY_ACCESS, access).putString(KEY_REFRESH, refresh).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    /** Either token is enough to try restoring the session. */
    fun hasStoredSession(): Boolean = !getAccess().isNullOrBlank() || !getRefresh().isNullOrBlank()

    fun isLoggedIn(): Boolean = !getAccess().isNullOrBlank()

    private companion object {
        const val KEY_ACCESS = "access"
        const val KEY_REFRESH = "refresh"
    }
}

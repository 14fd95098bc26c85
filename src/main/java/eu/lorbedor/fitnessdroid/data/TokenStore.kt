/*
 * Stores key-value settings in one Preferences DataStore, and every TokenStore reaches that same
 * store through the Context extension. Each write is a single edit transaction, and each read
 * takes the current snapshot with first(). saveSession writes all five session keys. updateTokens
 * replaces only the token, the refresh token and the expiry. clearSession removes those five keys
 * but keeps the API URL, body weight and display name.
 */
package eu.lorbedor.fitnessdroid.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * The delegate gives one DataStore for the "auth" file per process, because opening the same file
 * through two DataStores at once fails.
 */
private val Context.authDataStore: DataStore<Preferences> by preferencesDataStore(name = "auth")

/**
 * Persists the login session, the API base URL, the body weight and the
 * display name.
 */
class TokenStore(private val context: Context) {

    // Each field is null when its key was never written or was removed by clearSession.
    data class Saved(
        val userName: String?,
        val sessionId: String?,
        val token: String?,
        val refreshToken: String?,
        val expirationEpochMs: Long?,
        val apiUrl: String?,
    )

    suspend fun read(): Saved {
        /**
         * first() takes one snapshot and stops collecting, so writes made later are not reflected
         * in the returned Saved.
         */
        val p = context.authDataStore.data.first()
        return Saved(
            p[KEY_USERNAME],
            p[KEY_SESSION_ID],
            p[KEY_TOKEN],
            p[KEY_REFRESH_TOKEN],
            p[KEY_EXPIRATION],
            p[KEY_API_URL],
        )
    }

    /** The saved API URL, falling back to the default. */
    suspend fun apiUrl(): String =
        read().apiUrl ?: DEFAULT_API_URL

    // clearSession does not remove this key, so a saved URL outlives a logout.
    suspend fun saveApiUrl(url: String) {
        context.authDataStore.edit { it[KEY_API_URL] = url }
    }

    // All five keys change in one edit, so a reader never sees a half-written session.
    suspend fun saveSession(
        userName: String,
        sessionId: String,
        token: String,
        refreshToken: String,
        expirationEpochMs: Long,
    ) {
        context.authDataStore.edit {
            it[KEY_USERNAME] = userName
            it[KEY_SESSION_ID] = sessionId
            it[KEY_TOKEN] = token
            it[KEY_REFRESH_TOKEN] = refreshToken
            it[KEY_EXPIRATION] = expirationEpochMs
        }
    }

    // The username and session id stay as saved; the token, refresh token and expiry change
    // together in one edit.
    suspend fun updateTokens(token: String, refreshToken: String, expirationEpochMs: Long) {
        context.authDataStore.edit {
            it[KEY_TOKEN] = token
            it[KEY_REFRESH_TOKEN] = refreshToken
            it[KEY_EXPIRATION] = expirationEpochMs
        }
    }

    /** Body weight in kg; null removes it. */
    suspend fun saveBodyWeight(kg: Double?) {
        context.authDataStore.edit {
            // For example, saveBodyWeight(null) deletes the key, and bodyWeightKg() then returns
            // null rather than 0.0.
            if (kg == null) it.remove(KEY_BODY_WEIGHT) else it[KEY_BODY_WEIGHT] = kg
        }
    }

    suspend fun bodyWeightKg(): Double? = context.authDataStore.data.first()[KEY_BODY_WEIGHT]

    /** The user's display name; null or blank removes it. */
    suspend fun saveDisplayName(name: String?) {
        context.authDataStore.edit {
            // A blank name such as "  " counts as absent, so displayName() returns null instead of
            // a whitespace string set here.
            if (name.isNullOrBlank()) it.remove(KEY_DISPLAY_NAME) else it[KEY_DISPLAY_NAME] = name
        }
    }

    suspend fun displayName(): String? =
        context.authDataStore.data.first()[KEY_DISPLAY_NAME]

    suspend fun clearSession() {
        context.authDataStore.edit {
            it.remove(KEY_USERNAME)
            it.remove(KEY_SESSION_ID)
            it.remove(KEY_TOKEN)
            it.remove(KEY_REFRESH_TOKEN)
            it.remove(KEY_EXPIRATION)
        }
    }

    // The strings are the stored key names, so renaming one leaves the old value unreadable.
    companion object {
        private val KEY_USERNAME = stringPreferencesKey("username")
        private val KEY_SESSION_ID = stringPreferencesKey("session_id")
        private val KEY_TOKEN = stringPreferencesKey("token")
        private val KEY_REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        private val KEY_EXPIRATION = longPreferencesKey("expiration_epoch_ms")
        private val KEY_API_URL = stringPreferencesKey("api_url")
        private val KEY_BODY_WEIGHT = doublePreferencesKey("body_weight_kg")
        private val KEY_DISPLAY_NAME = stringPreferencesKey("display_name")

        /**
         * apiUrl() returns this whenever no URL has been saved.
         */
        const val DEFAULT_API_URL = "https://gymapi.fitness.example/graphql"
    }
}

package eu.lorbedor.fitnessdroid.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

private val Context.credentialDataStore: DataStore<Preferences> by preferencesDataStore(name = "credentials")

/** The username and password kept for a silent re-login. */
class CredentialStore(private val context: Context) {

    data class Credentials(val username: String, val password: String)

    suspend fun save(username: String, password: String) {
        context.credentialDataStore.edit {
            it[KEY_USERNAME] = username
            it[KEY_PASSWORD] = password
        }
    }

    /** null unless both are stored. */
    suspend fun load(): Credentials? {
        val p = context.credentialDataStore.data.first()
        val username = p[KEY_USERNAME] ?: return null
        val password = p[KEY_PASSWORD] ?: return null
        return Credentials(username, password)
    }

    suspend fun clear() {
        context.credentialDataStore.edit { it.clear() }
    }

    private companion object {
        val KEY_USERNAME = stringPreferencesKey("username")
        val KEY_PASSWORD = stringPreferencesKey("password")
    }
}

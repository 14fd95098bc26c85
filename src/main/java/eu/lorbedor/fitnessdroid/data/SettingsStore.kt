package eu.lorbedor.fitnessdroid.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Gestion de la DataStore au niveau du package pour garantir une instance unique
 * partagée par tout le processus.
 */
val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Préférences utilisateur persistées en DataStore.
 */
class SettingsStore(private val context: Context) {

    /** Flux réactif des préférences, avec valeurs par défaut. */
    val settings: Flow<AppSettings> = context.settingsDataStore.data.map { prefs ->
        // On mappe la chaîne stockée vers l'enum correspondante
        val style =
                prefs[KEY_TIMER_STYLE]?.let { runCatching { RestTimerStyle.valueOf(it) }.getOrNull() }
                        ?: RestTimerStyle.FULLSCREEN
        // An unknown or renamed enum name falls back to the default instead of throwing.
        val alert =
                prefs[KEY_REST_ALERT]?.let { runCatching { RestAlert.valueOf(it) }.getOrNull() }
                        ?: RestAlert.VIBRATE
        val defaultSeconds = prefs[KEY_REST_SECONDS] ?: 90
        val step = prefs[KEY_WEIGHT_STEP]?.toDoubleOrNull() ?: 2.5
        // Only exactly "true" or "false" parse; any other value means true.
        val autoRelogin = prefs[KEY_AUTO_RELOGIN]?.toBooleanStrictOrNull() ?: true
        // The list key wins whenever it is present. The legacy single value is read only if the
        // list key was never written. An empty string parses to an empty list, not the default.
        // Example: "15.0,20.0" gives [15.0, 20.0].
        val customBars =
                prefs[KEY_CUSTOM_BARS]?.split(",")?.mapNotNull { it.toDoubleOrNull() }
                        ?: listOf(prefs[KEY_CUSTOM_BAR]?.toDoubleOrNull() ?: 15.0)
        AppSettings(style, alert, defaultSeconds, step, autoRelogin, customBars)
    }

    /** Ajoute un poids (borné à `0.1..100`) à la liste des barres personnalisées. */
    suspend fun addCustomBarWeight(value: Double) {
        val clamped = value.coerceIn(0.1, 100.0)
        // The read and the write happen in one edit, so concurrent adds are serialized and none
        // are lost.
        context.settingsDataStore.edit { prefs ->
            val current =
                    prefs[KEY_CUSTOM_BARS]?.split(",")?.mapNotNull { it.toDoubleOrNull() }
                            ?: listOf(prefs[KEY_CUSTOM_BAR]?.toDoubleOrNull() ?: 15.0)
            // Entries stay unique and ascending. Example: [15.0, 20.0] plus 10.0 is stored as
            // "10.0,15.0,20.0".
            prefs[KEY_CUSTOM_BARS] =
                    (current + clamped).distinct().sorted().joinToString(",")
        }
    }

    /** Supprime un poids de la liste des barres personnalisées. */
    suspend fun removeCustomBarWeight(value: Double) {
        context.settingsDataStore.edit { prefs ->
            val current =
                    prefs[KEY_CUSTOM_BARS]?.split(",")?.mapNotNull { it.toDoubleOrNull() }
                            ?: listOf(prefs[KEY_CUSTOM_BAR]?.toDoubleOrNull() ?: 15.0)
            // Removing the last weight stores "", which reads back as an empty list rather than
            // 15.0. The match uses exact Double equality.
            prefs[KEY_CUSTOM_BARS] = current.filter { it != value }.joinToString(",")
        }
    }

    /** Persiste le pas d'incrémentation du poids. */
    suspend fun setWeightStep(value: Double) {
        context.settingsDataStore.edit { prefs -> prefs[KEY_WEIGHT_STEP] = value.toString() }
    }

    /** Persiste le choix de re-login automatique. */
    suspend fun setAutoRelogin(value: Boolean) {
        context.settingsDataStore.edit { prefs -> prefs[KEY_AUTO_RELOGIN] = value.toString() }
    }

    /** Persiste le style d'affichage du timer repos. */
    suspend fun setRestTimerStyle(value: RestTimerStyle) {
        context.settingsDataStore.edit { prefs -> prefs[KEY_TIMER_STYLE] = value.name }
    }

    /** Persiste le mode d'alerte de fin de repos. */
    suspend fun setRestAlert(value: RestAlert) {
        context.settingsDataStore.edit { prefs -> prefs[KEY_REST_ALERT] = value.name }
    }

    /** Persiste le **timer de repos entre séries** par défaut (en secondes, borné à `10..600`). */
    suspend fun setDefaultRestSeconds(value: Int) {
        context.settingsDataStore.edit { prefs ->
            prefs[KEY_REST_SECONDS] = value.coerceIn(10, 600)
        }
    }

    // These strings are the stored key names, so renaming one drops its saved value.
    private companion object {
        val KEY_TIMER_STYLE = stringPreferencesKey("rest_timer_style")
        val KEY_REST_ALERT = stringPreferencesKey("rest_alert")
        val KEY_REST_SECONDS = intPreferencesKey("default_rest_seconds")
        // Pas d'incrémentation du poids
        val KEY_WEIGHT_STEP = stringPreferencesKey("weight_step")
        val KEY_AUTO_RELOGIN = stringPreferencesKey("auto_relogin")
        val KEY_CUSTOM_BAR = stringPreferencesKey("custom_bar_weight") // Legacy
        val KEY_CUSTOM_BARS = stringPreferencesKey("custom_bar_weights") // Liste CSV
    }
}

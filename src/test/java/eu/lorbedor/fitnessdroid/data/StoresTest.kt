/*
 * Checks settingsStore and tokenStore from the application's container against the DataStore
 * behind them. Each test clears or seeds the raw preferences through app.settingsDataStore.edit,
 * then calls the store's suspend setters and reads the result back through the settings flow. The
 * assertions pin down the defaults, the clamping of rest time and bar weights, the sorting of
 * bars, the reading of an older single-bar key, and that clearing a session keeps the API address.
 */
package eu.lorbedor.fitnessdroid.data

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import eu.lorbedor.fitnessdroid.FitnessDroidApplication
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val app = ApplicationProvider.getApplicationContext<FitnessDroidApplication>()
    private val settings = app.container.settingsStore

    /**
     * Takes only the first emission, so each check sees what the preceding setter wrote once its
     * suspend call has returned.
     */
    private suspend fun current() = settings.settings.first()

    @Test fun settingsStartAtTheirDefaultsAndAreClamped() = runBlocking {
        // Wiping the preferences first makes AppSettings() the expected value, whatever another
        // test left in the file.
        app.settingsDataStore.edit { it.clear() }
        assertEquals(AppSettings(), current())
        // Rest seconds are clamped to 10..600: 5 becomes 10 and 1000 becomes 600, and that 600 is
        // still in place in the full comparison below.
        settings.setDefaultRestSeconds(5)
        assertEquals(10, current().defaultRestSeconds)
        settings.setDefaultRestSeconds(1000)
        assertEquals(600, current().defaultRestSeconds)
        settings.setRestTimerStyle(RestTimerStyle.BANNER)
        settings.setRestAlert(RestAlert.SOUND)
        settings.setWeightStep(1.25)
        settings.setAutoRelogin(false)
        // The bar list, never touched here, reads as listOf(15.0) after a clear.
        assertEquals(AppSettings(RestTimerStyle.BANNER, RestAlert.SOUND, 600, 1.25, false, listOf(15.0)), current())
    }

    @Test fun customBarsStayUniqueSortedAndClampedAndMayBeEmptied() = runBlocking {
        app.settingsDataStore.edit { it.clear() }
        settings.addCustomBarWeight(20.0)
        settings.addCustomBarWeight(10.0)
        settings.addCustomBarWeight(15.0)
        assertEquals(listOf(10.0, 15.0, 20.0), current().customBarWeights)
        settings.addCustomBarWeight(150.0)
        settings.addCustomBarWeight(0.0)
        // 150.0 is clamped down to 100.0 and 0.0 up to 0.1, and each lands in sorted position.
        assertEquals(listOf(0.1, 10.0, 15.0, 20.0, 100.0), current().customBarWeights)
        for (w in listOf(0.1, 10.0, 15.0, 20.0, 100.0)) settings.removeCustomBarWeight(w)
        // Removing every bar leaves an empty list rather than falling back to the 15.0 seen after
        // a clear.
        assertEquals(emptyList<Double>(), current().customBarWeights)
    }

    @Test fun aLegacySingleBarWeightIsKeptWhenABarIsAdded() = runBlocking {
        // Only the old string key is written, so the test can check that it is read as a
        // one-element list and survives the first add.
        app.settingsDataStore.edit { it.clear(); it[stringPreferencesKey("custom_bar_weight")] = "17.5" }
        assertEquals(listOf(17.5), current().customBarWeights)
        settings.addCustomBarWeight(20.0)
        assertEquals(listOf(17.5, 20.0), current().customBarWeights)
    }

    @Test fun tokenStoreKeepsTheApiUrlWhenTheSessionIsCleared() = runBlocking {
        val tokens = app.container.tokenStore
        tokens.saveApiUrl("http://127.0.0.1:9/graphql")
        tokens.saveSession("anna", "s1", "t1", "r1", 123L)
        assertEquals(TokenStore.Saved("anna", "s1", "t1", "r1", 123L, "http://127.0.0.1:9/graphql"), tokens.read())
        tokens.clearSession()
        assertEquals(TokenStore.Saved(null, null, null, null, null, "http://127.0.0.1:9/graphql"), tokens.read())
        assertEquals("http://127.0.0.1:9/graphql", tokens.apiUrl())
    }
}

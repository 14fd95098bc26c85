/*
 * Launches MainActivity after login() and checks what the home, history and profile screens show
 * from the data seeded on the server that StubServerTest runs. The profile test also reads
 * server.data to confirm that an edit and a delete made in the UI reached the server.
 */
package eu.lorbedor.fitnessdroid.ui

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import eu.lorbedor.fitnessdroid.stub.StubServer
import eu.lorbedor.fitnessdroid.stub.UpdateFile
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppTest() {
    /**
     * The server is given an UpdateFile backed by a temporary .apk of 50,000 zero bytes, which the
     * update banner offers as version 1.1.
     */
    override fun startServer() = StubServer(
        update = UpdateFile(Files.createTempFile("fitnessdroid-", ".apk").also { Files.write(it, ByteArray(50_000)) }, 2, "1.1"),
    )

    @Test fun homeShowsTheStartCardsAndTheSyncStatus() {
        login()
        launch()
        await("Hej Anna Lind!")
        await("Allt är synkat")
        await("Överkropp")
        await("Underkropp")
        await("Favorit · 2 övningar")
        await("Starta fritt pass")
    }

    @Test fun theUpdateBannerDownloadsAndStartsTheInstall() {
        login()
        launch()
        await("Version 1.1 finns")
        tap("Installera")
        // until idles the main looper between checks, so the download can finish and the install
        // activity can start.
        until { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        // Installing is an ACTION_VIEW intent typed as an Android package archive.
        assertEquals(Intent.ACTION_VIEW to "application/vnd.android.package-archive", intent.action to intent.type)
    }

    @Test fun historyListsTheSessionsAndOpensADetailWithItsCalories() {
        login()
        launch()
        tap("Historik")
        await("Helkropp")
        tap("2 övningar · 6 set", substring = true)
        await("Knäböj")
        await("Utfallssteg")
        await("Volym")
        tap("kcal ⓘ", substring = true)
        await("Så räknas kalorierna")
        await("Totalt")
    }

    @Test fun profileShowsTheUserAndAddsCorrectsAndDeletesAMeasurement() {
        login()
        launch()
        tap("Profil")
        await("Anna Lind")
        await("anna@fitnessdroid.invalid")
        tap("Uppdatera vikt")
        val weight = compose.onNode(hasSetTextAction() and hasText("Kroppsvikt (kg)"))
        // The comma is typed on purpose, as a decimal separator.
        weight.performTextReplacement("66,5")
        tap("Spara")
        val today = java.time.LocalDate.now().toString()
        // The new measurement's row is labelled with today's ISO date in the default zone.
        tap(today)
        await("Rätta mätning")
        compose.onNode(hasSetTextAction() and hasText("Fett %")).performTextReplacement("21")
        tap("Spara")
        await("F 21%")
        // maxBy on date picks the newest measurement, which is the one just corrected.
        assertEquals(21.0, server.data.measurements.maxBy { it.date }.fatPercent)
        tap("F 21%")
        tap("Radera mätningen")
        // The deletion is confirmed on the server by the count dropping to three.
        until { server.data.measurements.size == 3 }
    }
}

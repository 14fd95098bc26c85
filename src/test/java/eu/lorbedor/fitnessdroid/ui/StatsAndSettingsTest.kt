/*
 * Checks the statistics screen against totals computed from server.data, and checks that a slow
 * answer for a period the user has left does not overwrite the chosen one in StatsViewModel. It
 * also checks that the settings for rest style, default rest, custom bars, auto re-login and the
 * API address take effect. Two tests put a local HttpServer in place of the test server. The first
 * forwards requests and holds some back; the second only records bodies and replies with an empty
 * session list.
 */
package eu.lorbedor.fitnessdroid.ui

import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.sun.net.httpserver.HttpServer
import eu.lorbedor.fitnessdroid.ui.stats.StatsUiState
import eu.lorbedor.fitnessdroid.ui.stats.StatsViewModel
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StatsAndSettingsTest : AppTest() {
    /**
     * Counts sets in sessions whose UTC day falls in [from, to), the same half-open UTC range the
     * server uses for a period, so the header figure can be predicted.
     */
    private fun setsIn(from: LocalDate, to: LocalDate) = server.data.sessions
        .filter { it.date.atZone(ZoneOffset.UTC).toLocalDate().let { d -> d >= from && d < to } }
        .sumOf { s -> s.exercises.sumOf { it.sets.size } }

    private fun openSettings() {
        tap("Profil")
        tap("Integrationer")
        await("Inställningar")
    }

    @Test fun statsShowTheSeededSessionsForTwoPeriods() {
        login()
        launch()
        tap("Statistik")
        val month = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1)
        // For the month, the header starts with that set count followed by "set ·".
        await("${setsIn(month, month.plusMonths(1))} set · ", substring = true)
        await("mot förra", substring = true)
        scrollTo("Bänkpress")
        await("75 kg")
        tap("År")
        val year = LocalDate.now(ZoneOffset.UTC).withDayOfYear(1)
        await("${setsIn(year, year.plusYears(1))} set · ", substring = true)
        // Scrolling to dec, the year's last month label, shows that the per-month trend is listed.
        scrollTo("dec")
    }

    @Test fun aSlowerFetchOfThePreviousPeriodDoesNotReplaceTheChosenOne() {
        // Holds the month queries until the year's figures are on screen.
        val release = CountDownLatch(1)
        // Forwards to the stand-in, holding the month's queries until the year's stats are shown.
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A cached pool lets year requests be answered while a month request is blocked on the
            // latch.
            executor = Executors.newCachedThreadPool()
            createContext("/") { ex ->
                val body = ex.requestBody.readBytes()
                // A body that names the month period waits for the release.
                if ("\"month\"" in body.decodeToString()) release.await()
                val conn = URL(server.apiUrl).openConnection() as HttpURLConnection
                conn.doOutput = true
                // The bearer token is passed through so the server accepts the forwarded call.
                conn.setRequestProperty("Authorization", ex.requestHeaders.getFirst("Authorization"))
                conn.outputStream.use { it.write(body) }
                val answer = conn.inputStream.use { it.readBytes() }
                ex.sendResponseHeaders(200, answer.size.toLong())
                ex.responseBody.use { it.write(answer) }
            }
            start()
        }
        try {
            login()
            // The expected year figures are fetched directly before the address moves to the
            // proxy.
            val year = runBlocking { c.gymRepository.fetchStats("year") }
            runBlocking { c.tokenStore.saveApiUrl("http://127.0.0.1:${proxy.address.port}/graphql") }
            val model = StatsViewModel(c.gymRepository)
            model.setPeriod("year")
            // The year result must show while the month request is still held.
            until { model.uiState.value == StatsUiState.Ready(year) }
            release.countDown()
            val end = System.currentTimeMillis() + 2_000
            // For two seconds after the release, while the late month answer arrives, the state is
            // checked every 50 ms to stay on the year figures. The main looper is idled each time
            // so that any update is applied.
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(StatsUiState.Ready(year), model.uiState.value)
                Thread.sleep(50)
            }
        } finally {
            // Counting down again frees a handler that is still waiting if the test fails before
            // the release.
            release.countDown()
            proxy.stop(0)
        }
    }

    @Test fun restStyleDefaultRestAndACustomBarAreUsedByTheSession() {
        login()
        launch()
        openSettings()
        tap("Banner")
        // One press takes the default rest to 105 s.
        compose.onNode(hasContentDescription("Längre vila")).performClick()
        await("105 s")
        // The weight is typed with a decimal comma and shown as 12.5 kg, next to the 15 kg bar
        // already in the list.
        compose.onNode(hasSetTextAction() and hasText("Ny stångvikt (kg)")).performTextInput("12,5")
        tap("Lägg till")
        await("12.5 kg")
        await("15 kg")
        back()
        tap("Pass")
        tap("Lägg till övning")
        tap("Bicepscurl")
        tap("Logga set")
        // 105 s reads 1:45, and matching "1:4" lets the countdown run down to 1:40 before the
        // check.
        await("Vila 1:4", substring = true)
        // The banner style still offers the skip button.
        compose.onNode(hasText("Hoppa över")).assertExists()
        tap("Skivor")
        await("Egen stång 12.5 kg")
    }

    @Test fun turningAutoReLoginOffClearsTheStoredCredentials() {
        login()
        runBlocking { assertNotNull(c.credentialStore.load()) }
        launch()
        openSettings()
        // The auto re-login switch is the only toggleable node on this screen.
        compose.onNode(isToggleable()).performClick()
        until { runBlocking { c.credentialStore.load() == null } }
    }

    @Test fun aSavedApiUrlIsWhereTheNextRequestGoes() {
        val bodies = mutableListOf<String>()
        // Records each request body and answers every call with an empty gymSessions list.
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                synchronized(bodies) { bodies += ex.requestBody.readBytes().decodeToString() }
                val answer = """{"data":{"gymSessions":[]}}""".toByteArray()
                ex.sendResponseHeaders(200, answer.size.toLong())
                ex.responseBody.use { it.write(answer) }
            }
            start()
        }
        try {
            login()
            launch()
            openSettings()
            // The address field is found by its current text, the test server's URL.
            compose.onNode(hasSetTextAction() and hasText(server.apiUrl)).performTextReplacement("http://127.0.0.1:${other.address.port}/graphql")
            tap("Spara adress")
            // Saving is asynchronous, so the test waits until the stored address carries the new
            // port.
            until { runBlocking { c.tokenStore.apiUrl() }.contains("${other.address.port}") }
            back()
            tap("Historik")
            // The empty-history message shows that the list came from the second server.
            await("No workouts yet. Start one from Templates!")
            assertTrue(synchronized(bodies) { bodies.any { "gymSessions" in it } })
        } finally {
            other.stop(0)
        }
    }
}

/*
 * Tests GymRepository, `gymApi` and `updateChecker` against a StubServer with seeded data. The
 * areas covered are reference-data caching, adopting the server's active session, favourites and
 * last performance, history and stats, body measurements, and app updates. The server is built
 * with an UpdateFile that points at a temporary APK, so update checks find version code 2 named
 * "1.1".
 */
package eu.lorbedor.fitnessdroid.data

import eu.lorbedor.fitnessdroid.StubServerTest
import eu.lorbedor.fitnessdroid.stub.StubServer
import eu.lorbedor.fitnessdroid.stub.UpdateFile
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServerDataTest : StubServerTest() {
    /**
     * The temporary file holds 100 000 bytes, each taken from its index, so a download that drops
     * or reorders bytes fails the byte-for-byte comparison.
     */
    private val apk = Files.createTempFile("fitnessdroid-", ".apk").also { Files.write(it, ByteArray(100_000) { i -> i.toByte() }) }

    override fun startServer() = StubServer(update = UpdateFile(apk, 2, "1.1"))

    @Test fun referenceDataFillsTheCacheAndKeepsLastPerformance() = runBlocking {
        login()
        val repo = c.gymRepository
        repo.refreshReferenceData()
        // Last performance is written between two refreshes, to show that a refresh keeps it: type
        // 3 still reads 130.0 kg for 3 reps below.
        c.database.cacheDao().updateLastPerformance(3, 130.0, 3, null, null)
        repo.refreshReferenceData()

        assertEquals(7, repo.muscleGroups.first().size)
        assertEquals("chest", repo.muscleGroups.first().single { it.name == "Bröst" }.iconKey)
        assertEquals(11, repo.muscles.first().size)
        val types = repo.exerciseTypes.first().associateBy { it.id }
        assertEquals(12, types.size)
        assertEquals(setOf(1, 2), types.values.filter { it.isFavorite }.map { it.id }.toSet())
        // Muscle ids are cached as a comma-joined string, for example "1,9,7" for type 1.
        assertEquals("1,9,7", types[1]!!.muscleIds)
        assertEquals(120, types[1]!!.defaultRestSeconds)
        assertEquals(130.0 to 3, types[3]!!.lastWeight to types[3]!!.lastReps)
        // Personal bests are keyed by (exercise type id, reps), so type 1 at 6 reps maps to 75.0
        // kg.
        assertEquals(75.0, repo.personalBests()[1 to 6])
        assertEquals("Anna Lind", repo.displayName())
        assertEquals(68.0, repo.bodyWeightKg())
        val cards = repo.startCards.first().sortedBy { it.sortOrder }
        // Start cards are sorted by `sortOrder` before comparing, so the check does not depend on
        // the order the flow returns.
        assertEquals(listOf("Överkropp" to "1,5,4", "Underkropp" to "2,3,9", "Överkroppspass" to "1,5"), cards.map { it.title to it.exerciseTypeIds })
    }

    @Test fun theServersActiveSessionIsAdoptedOnce() = runBlocking {
        login()
        val remote = server.data.startGymSession(mapOf("name" to "Från webben"))
        val ex = server.data.addExercise(mapOf("gymSessionId" to remote["id"], "exerciseTypeId" to 6))
        server.data.addSet(mapOf("sessionExerciseId" to ex["id"], "reps" to 7))
        // The call is made twice so the test can check that the second one creates no further
        // local session; the row count below stays at 1.
        c.gymRepository.adoptServerActiveSession()
        c.gymRepository.adoptServerActiveSession()

        val local = c.gymRepository.activeSession.first()!!
        // The adopted session keeps the server's id as `serverId`, along with its name.
        assertEquals(remote["id"] to "Från webben", local.serverId to local.name)
        assertEquals(1, c.database.openHelper.readableDatabase.query("SELECT COUNT(*) FROM local_sessions").use { it.moveToFirst(); it.getInt(0) })
        val exercises = c.gymRepository.exercises(local.id).first()
        assertEquals(listOf(6), exercises.map { it.exerciseTypeId })
        assertEquals(listOf(7), c.gymRepository.setsForSession(local.id).first().map { it.reps })
    }

    @Test fun favouriteToggleAndLastPerformanceReachTheCache() = runBlocking {
        login()
        c.gymRepository.refreshReferenceData()
        c.gymRepository.toggleFavoriteExercise(3, true)
        c.gymRepository.toggleFavoriteExercise(1, false)
        // Favourite changes reach the server asynchronously, so `await` polls. Removing 1 and
        // adding 3 to the favourites 1 and 2 leaves 2 and 3.
        await { server.data.favoriteExercises().map { it["id"] } == listOf(2, 3) }
        assertEquals(setOf(2, 3), c.gymRepository.exerciseTypes.first().filter { it.isFavorite }.map { it.id }.toSet())

        c.gymRepository.addExercise(c.gymRepository.startFreeSession(), 1)
        // Adding exercise 1 fills its last performance in the background, and the cache ends at
        // 75.0 kg for 6 reps.
        await { c.database.cacheDao().exerciseType(1)?.lastWeight == 75.0 }
        assertEquals(6, c.database.cacheDao().exerciseType(1)!!.lastReps)
    }

    @Test fun historyDetailAndExerciseHistoryComeFromTheServer() = runBlocking {
        login()
        c.gymRepository.refreshReferenceData()
        val history = c.gymRepository.fetchHistory()
        assertEquals(listOf("Benpass", "Överkroppspass", "Helkropp", "Överkroppspass", "Benpass"), history.map { it.name })
        val latest = history.first()
        assertEquals(Triple(2, 6, 60), Triple(latest.exerciseCount, latest.setCount, latest.durationMinutes))
        assertEquals(2392.5, latest.volumeKg, 0.01)

        val detail = c.gymRepository.fetchSessionDetail(latest.id)
        assertEquals(listOf("Knäböj", "Utfallssteg"), detail.exercises.map { it.name })
        assertEquals(listOf(1, 2, 3, 4), detail.exercises[0].sets.map { it.order })
        assertTrue(detail.exercises[0].sets[0].isWarmup)
        val stats = c.gymRepository.fetchSessionStats(latest.id)
        assertEquals(6.0, stats.breakdown[0].metValue)
        // 60 minutes split 4:2 over the sets; 6 MET × 68 kg × 40 min.
        assertEquals(2400, stats.breakdown[0].allocatedSeconds)
        assertEquals(272.0, stats.breakdown[0].estimatedCalories!!, 0.01)
        // The session's calorie total must equal the figure the history list shows for it.
        assertEquals(latest.calories, stats.estimatedCalories)

        val bench = c.gymRepository.fetchExerciseHistory(1)
        assertEquals(listOf("Överkroppspass", "Helkropp", "Överkroppspass"), bench.entries.map { it.sessionName })
        assertEquals(listOf(75.0, 72.5, 70.0), bench.topLifts.take(3).map { it.weight })
        // Exercise history entries must already come newest first.
        assertEquals(bench.entries.sortedByDescending { it.date }, bench.entries)
    }

    @Test fun statsForAPeriodAreComputedFromTheSessions() = runBlocking {
        login()
        // The explicit end date fixes the year window, so the expected count is taken from the
        // server's own sessions dated in 2026.
        val year = c.gymRepository.fetchStats("year", "2026-12-31")
        val sessionsThisYear = server.data.sessions.count { it.date.toString().startsWith("2026") }
        assertEquals(sessionsThisYear, year.sessionCount)
        // The year trend has one bar per month.
        assertEquals(12, year.trend.size)
        val month = c.gymRepository.fetchStats("month")
        assertTrue(month.sessionCount >= 1)
        assertNotNull(month.heaviestLift)
        assertTrue(month.muscleGroupVolumes.isNotEmpty())
        assertEquals(listOf(5, 6, 8), month.personalBests.single { it.exerciseName == "Bänkpress" }.records.map { it.reps })
        val week = c.gymRepository.fetchStats("week")
        // The week trend has one bar per weekday, Monday first, with Swedish short labels.
        assertEquals(listOf("mån", "tis", "ons", "tor", "fre", "lör", "sön"), week.trend.map { it.label })
        assertTrue(week.currentStreakWeeks >= 1)
    }

    @Test fun bodyMeasurementsAndProfile() = runBlocking {
        login()
        val repo = c.gymRepository
        assertEquals(Profile("anna", "Anna Lind", "anna@fitnessdroid.invalid", 68.0), c.gymApi.myProfile())
        // The new measurement also becomes the profile's body weight, 66.5, as both the API and
        // the repository report.
        repo.addBodyMeasurement(66.5, "2030-01-01T12:00:00Z", 40.0, null, 55.0)
        val added = repo.fetchBodyMeasurements().last()
        assertEquals(listOf(66.5, 40.0, null, 55.0), listOf(added.weightKg, added.musclePercent, added.fatPercent, added.waterPercent))
        assertEquals(66.5, c.gymApi.myProfile().bodyWeightKg)
        assertEquals(66.5, repo.bodyWeightKg())

        // In this update, −1.0 for muscle comes back as null, while null for water leaves 55.0 in
        // place, as the next assertion checks.
        repo.updateBodyMeasurement(added.id, 66.0, added.date, -1.0, 20.0, null)
        val corrected = repo.fetchBodyMeasurements().single { it.id == added.id }
        assertEquals(listOf(66.0, null, 20.0, 55.0), listOf(corrected.weightKg, corrected.musclePercent, corrected.fatPercent, corrected.waterPercent))

        repo.deleteBodyMeasurement(added.id)
        // Deleting the added measurement leaves 3 rows.
        assertEquals(3, repo.fetchBodyMeasurements().size)
    }

    @Test fun anUpdateIsFoundAndDownloadedOnlyWhenNewer() = runBlocking {
        val info = c.updateChecker.check()!!
        assertEquals(2L to "1.1", info.versionCode to info.versionName)
        val progress = mutableListOf<Float>()
        val file = c.updateChecker.download(info) { progress += it }
        assertArrayEquals(Files.readAllBytes(apk), file.readBytes())
        // Progress must be reported more than once, never decrease, and end at exactly 1f.
        assertTrue(progress.size > 1 && progress.zipWithNext().all { (a, b) -> a <= b } && progress.last() == 1f)

        // The first server is closed before a second one, offering only version code 1 "1.0", is
        // started; `use` closes that one after the check.
        server.close()
        // The API address is switched to the new server first, so `check` asks it and returns null
        // for the version it offers.
        assertNull(StubServer(update = UpdateFile(apk, 1, "1.0")).use { c.tokenStore.saveApiUrl(it.apiUrl); c.updateChecker.check() })
    }
}

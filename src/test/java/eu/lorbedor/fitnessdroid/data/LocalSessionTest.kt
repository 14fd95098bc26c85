/*
 * Checks GymRepository's local-first writes on the container's database with no server involved.
 * Each repository call writes rows and appends to the `pending_ops` queue. `ops` reads that queue
 * in id order as (kind, `target_local_id`) pairs, so tests can assert both which operations were
 * queued and their sequence.
 */
package eu.lorbedor.fitnessdroid.data

import androidx.test.core.app.ApplicationProvider
import eu.lorbedor.fitnessdroid.AppContainer
import eu.lorbedor.fitnessdroid.FitnessDroidApplication
import eu.lorbedor.fitnessdroid.data.local.CachedStartCard
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local-first session jobs: rows stored and ops queued, as the app's container joins them. */
@RunWith(RobolectricTestRunner::class)
class LocalSessionTest {
    private lateinit var c: AppContainer

    @Before fun setUp() { c = ApplicationProvider.getApplicationContext<FitnessDroidApplication>().container }

    @After fun tearDown() { c.appScope.cancel(); c.database.close() }

    /**
     * Reads `pending_ops` straight from SQLite, bypassing the DAOs. `generateSequence` stops when
     * `moveToNext` returns false, and `use` closes the cursor.
     */
    private fun ops(): List<Pair<String, Long>> =
        c.database.openHelper.readableDatabase.query("SELECT kind, target_local_id FROM pending_ops ORDER BY id").use { cur ->
            generateSequence { if (cur.moveToNext()) cur.getString(0) to cur.getLong(1) else null }.toList()
        }

    @Test fun freeSessionWithSetsIsQueuedInOrderAndCompleted() = runBlocking {
        val repo = c.gymRepository
        val id = repo.startFreeSession()
        assertEquals(id, repo.activeSession.first()!!.id)
        assertEquals(id, c.database.sessionDao().activeSessionIdNow())
        val bench = repo.addExercise(id, exerciseTypeId = 1)
        val s1 = repo.logSet(bench, 8, 60.0, null, null, null, false)
        val s2 = repo.logSet(bench, 6, 62.5, null, null, 8.0, false)
        // Set order counts from 1 within an exercise: the first logged set is 1 and the second is
        // 2.
        assertEquals(listOf(1, 2), listOf(s1, s2).map { c.database.sessionDao().set(it)!!.order })

        // The duration override and edited start are passed explicitly. The checks below then
        // expect the duration fixed at 3600 s and both stored start fields equal to this value.
        val start = 1_700_000_000_000L
        repo.completeSession(id, durationSecondsOverride = 3600, editedStartEpochMs = start)
        val done = c.database.sessionDao().session(id)!!
        assertEquals("completed", done.status)
        assertEquals(3600, done.durationSecondsOverride)
        assertEquals(start, done.startedAtEpochMs)
        assertEquals(start, done.editedStartEpochMs)
        // Completing the session clears the active session, so the flow emits null.
        assertNull(repo.activeSession.first())
        // The queue keeps call order: the session start, its exercise, both sets, then completion,
        // each pointing at its local row id.
        assertEquals(
            listOf("start_session" to id, "add_exercise" to bench, "add_set" to s1, "add_set" to s2, "complete_session" to id),
            ops(),
        )
    }

    @Test fun startCardExpandsIntoNumberedExercises() = runBlocking {
        // The card's exercise list is "3, x,7". The blank is trimmed and the non-number x is
        // skipped, leaving types 3 and 7, numbered 1 and 2.
        val id = c.gymRepository.startFromCard(CachedStartCard("template-1", "Ben", "Mall · 2 övningar", "3, x,7", 1, 0))
        val exercises = c.gymRepository.exercises(id).first()
        assertEquals(listOf(3 to 1, 7 to 2), exercises.map { it.exerciseTypeId to it.order })
        assertEquals("Ben", c.database.sessionDao().session(id)!!.name)
        // Starting from a card queues one `start_session` and then one `add_exercise` per expanded
        // exercise, in the same order.
        assertEquals(listOf("start_session" to id) + exercises.map { "add_exercise" to it.id }, ops())
        // Sets are numbered per exercise.
        val a = c.gymRepository.logSet(exercises[0].id, 5, 100.0, null, null, null, false)
        val b = c.gymRepository.logSet(exercises[1].id, 5, 80.0, null, null, null, false)
        assertEquals(listOf(1, 1), listOf(a, b).map { c.database.sessionDao().set(it)!!.order })
    }

    @Test fun deletingASyncedSetQueuesItsServerIdAndAnUnsyncedOneNothing() = runBlocking {
        val id = c.gymRepository.startFreeSession()
        val ex = c.gymRepository.addExercise(id, exerciseTypeId = 1)
        val synced = c.gymRepository.logSet(ex, 5, 100.0, null, null, null, false)
        // Setting `serverId` to 42 marks this set as known to the server without any network call.
        c.database.sessionDao().updateSet(c.database.sessionDao().set(synced)!!.copy(serverId = 42))
        val unsynced = c.gymRepository.logSet(ex, 5, 100.0, null, null, null, false)
        val before = ops()
        c.gymRepository.deleteSet(unsynced)
        // The unsynced set has nothing on the server, so deleting it queues nothing.
        assertEquals(before, ops())
        c.gymRepository.deleteSet(synced)
        // The synced set's removal is queued with its server id, 42, as the target rather than its
        // local id. Both rows are gone locally afterwards.
        assertEquals(before + ("remove_set" to 42L), ops())
        assertNull(c.database.sessionDao().set(synced))
        assertNull(c.database.sessionDao().set(unsynced))
    }
}

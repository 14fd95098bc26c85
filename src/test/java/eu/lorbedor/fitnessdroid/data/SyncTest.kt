/*
 * Exercises the offline queue. GymRepository calls write local rows and queue ops, and
 * syncEngine.drain() replays those ops to the server that StubServerTest runs, whose state is then
 * inspected through server.data. The tests cover replay order and outcome, a queue blocked by an
 * op whose parent never reached the server, and recovery once an unreachable address is replaced.
 */
package eu.lorbedor.fitnessdroid.data

import eu.lorbedor.fitnessdroid.StubServerTest
import eu.lorbedor.fitnessdroid.data.local.LocalSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest : StubServerTest() {
    /**
     * A getter, so the DAO is fetched from the database on each use.
     */
    private val dao get() = c.database.sessionDao()

    @Test fun localChangesAreReplayedInOrderToTheServer() = runBlocking {
        login()
        val repo = c.gymRepository
        val id = repo.startFreeSession("Kvällspass")
        val bench = repo.addExercise(id, 1)
        // Logs 8 × 60, 6 × 65 and 4 × 70 and keeps the three local set ids in that order.
        val sets = listOf(8 to 60.0, 6 to 65.0, 4 to 70.0).map { (r, w) -> repo.logSet(bench, r, w, null, null, null, false) }
        c.syncEngine.drain()
        assertEquals(0, c.database.opDao().pendingCountNow())
        // A server id on the last set shows that the creations went through, so the edits below
        // replay against known rows.
        assertTrue(dao.set(sets[2])!!.serverId != null)

        repo.updateSet(dao.set(sets[0])!!.copy(reps = 10, weight = 57.5, rpe = 7.0))
        repo.deleteSet(sets[1])
        val start = System.currentTimeMillis() - 3_600_000
        // An update, a delete and a completion with an overridden duration and start are queued in
        // that order before a single drain.
        repo.completeSession(id, durationSecondsOverride = 2700, editedStartEpochMs = start)
        c.syncEngine.drain()

        assertEquals(SyncStatus.SYNCED, c.syncEngine.status.value)
        assertEquals(0, c.database.opDao().pendingCountNow())
        val remote = server.data.sessions.single { it.id == dao.session(id)!!.serverId }
        assertEquals("completed", remote.status)
        assertEquals("Kvällspass", remote.name)
        assertEquals(2700, remote.durationSecondsOverride)
        // The server keeps whole seconds, so the millisecond start is compared after integer
        // division by 1000.
        assertEquals(start / 1000, remote.date.epochSecond)
        val remoteSets = remote.exercises.single().sets
        assertEquals(listOf(Triple(10, 57.5, 7.0), Triple(4, 70.0, null)), remoteSets.map { Triple(it.reps, it.weight, it.rpe) })
        // The orders keep the sets' first positions: deleting the second set leaves 1 and 3, with
        // no renumbering.
        assertEquals(listOf(1, 3), remoteSets.map { it.order })
    }

    @Test fun anOpWhoseParentIsNotSyncedStopsTheQueue() = runBlocking {
        login()
        // A session row that no start op will ever create on the server.
        val id = dao.insertSession(LocalSession(name = "Lokalt", startedAtEpochMs = System.currentTimeMillis()))
        // The exercise and the set both hang on that session, so two ops queue. The first fails
        // because the session is not synced, the drain stops there, and both ops stay pending with
        // the exercise op at the head.
        val ex = c.gymRepository.addExercise(id, 2)
        c.gymRepository.logSet(ex, 5, 100.0, null, null, null, false)
        c.syncEngine.drain()
        assertEquals(SyncStatus.ERROR, c.syncEngine.status.value)
        assertEquals(2, c.database.opDao().pendingCountNow())
        val head = c.database.opDao().next()!!
        assertEquals(OpKind.ADD_EXERCISE, head.kind)
        assertTrue(head.attempts >= 1)
        assertEquals("Passet är inte synkat än", head.lastError)
        assertTrue(server.data.sessions.none { it.name == "Lokalt" })
    }

    @Test fun anUnreachableServerGivesOfflineAndTheRetrySyncs() = runBlocking {
        login()
        // Pointing at an address where nothing answers makes the start op fail as OFFLINE and stay
        // queued.
        c.tokenStore.saveApiUrl("http://127.0.0.1:1/graphql")
        val id = c.gymRepository.startFreeSession("Offline")
        await { c.syncEngine.status.value == SyncStatus.OFFLINE }
        assertEquals(1, c.database.opDao().pendingCountNow())
        c.tokenStore.saveApiUrl(server.apiUrl)
        // No drain is called here: the test relies on the engine retrying by itself once the
        // address is restored.
        await(15) { c.syncEngine.status.value == SyncStatus.SYNCED }
        assertEquals(dao.session(id)!!.serverId, server.data.sessions.single { it.name == "Offline" }.id)
    }
}

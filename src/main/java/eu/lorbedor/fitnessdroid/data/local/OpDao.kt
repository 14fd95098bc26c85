/*
 * Room access to the pending_ops queue: rows are enqueued, read oldest-first one at a time,
 * rewritten with update, and deleted by id with done.
 */
package eu.lorbedor.fitnessdroid.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface OpDao {
    /** Oldest pending op first. */
    @Query("SELECT * FROM pending_ops ORDER BY created_at_epoch_ms ASC LIMIT 1")
    suspend fun next(): PendingOp?

    @Query("SELECT COUNT(*) FROM pending_ops")
    fun pendingCount(): Flow<Int>

    /**
     * One-shot count for suspend callers, unlike the Flow above, which re-emits on table changes.
     */
    @Query("SELECT COUNT(*) FROM pending_ops")
    suspend fun pendingCountNow(): Int

    @Insert
    suspend fun enqueue(op: PendingOp): Long

    /**
     * Removes the row outright; an unknown id deletes nothing.
     */
    @Query("DELETE FROM pending_ops WHERE id = :id")
    suspend fun done(id: Long)

    @Update
    suspend fun update(op: PendingOp)
}

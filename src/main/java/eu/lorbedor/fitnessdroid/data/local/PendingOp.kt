/*
 * Room entity for one queued operation: kind names it, targetLocalId points at a local row, and
 * createdAtEpochMs sets its place in OpDao.next.
 */
package eu.lorbedor.fitnessdroid.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * attempts starts at 0 and lastError at null; OpDao.update rewrites both.
 */
@Entity(tableName = "pending_ops")
data class PendingOp(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val kind: String,
    /** The local row id this op acts on. */
    @ColumnInfo(name = "target_local_id") val targetLocalId: Long,
    @ColumnInfo(name = "created_at_epoch_ms") val createdAtEpochMs: Long,
    val attempts: Int = 0,
    @ColumnInfo(name = "last_error") val lastError: String? = null,
)

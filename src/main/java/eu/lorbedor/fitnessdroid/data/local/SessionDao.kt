/*
 * Room access to the local workout tables. Flow queries feed observers of the in-progress session,
 * its exercises and their sets, while suspend calls read single rows, count children, and insert,
 * update or delete rows.
 */
package eu.lorbedor.fitnessdroid.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SessionDao {
    /**
     * With no in_progress row this emits null; LIMIT 1 picks one row if several match.
     */
    @Query("SELECT * FROM local_sessions WHERE status = 'in_progress' LIMIT 1")
    fun activeSession(): Flow<LocalSession?>

    @Query("SELECT id FROM local_sessions WHERE status = 'in_progress' LIMIT 1")
    suspend fun activeSessionIdNow(): Long?

    @Query("SELECT * FROM local_exercises WHERE session_id = :sessionId ORDER BY `order`")
    fun exercises(sessionId: Long): Flow<List<LocalExercise>>

    /**
     * Sets are reached through a subquery on local_exercises, so the result spans all exercises of
     * the session in no set order.
     */
    @Query("SELECT * FROM local_sets WHERE exercise_id IN (SELECT id FROM local_exercises WHERE session_id = :sessionId)")
    fun setsForSession(sessionId: Long): Flow<List<LocalSet>>

    @Query("SELECT * FROM local_sessions WHERE id = :id")
    suspend fun session(id: Long): LocalSession?

    @Query("SELECT * FROM local_exercises WHERE id = :id")
    suspend fun exercise(id: Long): LocalExercise?

    @Query("SELECT * FROM local_sets WHERE id = :id")
    suspend fun set(id: Long): LocalSet?

    @Query("SELECT COUNT(*) FROM local_exercises WHERE session_id = :sessionId")
    suspend fun exerciseCount(sessionId: Long): Int

    /**
     * The count includes warmup and incomplete sets, since no filter is applied.
     */
    @Query("SELECT COUNT(*) FROM local_sets WHERE exercise_id = :exerciseId")
    suspend fun setCount(exerciseId: Long): Int

    @Insert
    suspend fun insertSession(session: LocalSession): Long

    @Insert
    suspend fun insertExercise(exercise: LocalExercise): Long

    @Insert
    suspend fun insertSet(set: LocalSet): Long

    @Update
    suspend fun updateSession(session: LocalSession)

    @Update
    suspend fun updateExercise(exercise: LocalExercise)

    @Update
    suspend fun updateSet(set: LocalSet)

    /**
     * The cascade on local_sets removes this exercise's sets too.
     */
    @Query("DELETE FROM local_exercises WHERE id = :id")
    suspend fun deleteExercise(id: Long)

    @Query("DELETE FROM local_sets WHERE id = :id")
    suspend fun deleteSet(id: Long)
}

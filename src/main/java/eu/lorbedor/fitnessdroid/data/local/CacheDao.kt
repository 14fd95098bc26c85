/*
 * Reads and writes the locally cached reference tables. Flow queries emit again whenever their
 * table changes, while suspend queries run once. Lists are stored through the REPLACE inserts.
 * replaceExerciseTypes wraps that insert so that stored last performances survive.
 * updateLastPerformance and setExerciseFavorite change single columns afterwards.
 */
package eu.lorbedor.fitnessdroid.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface CacheDao {
    /**
     * Returns null when no row has that id, and replaceExerciseTypes then inserts the incoming row
     * unchanged.
     */
    @Query("SELECT * FROM cached_exercise_type WHERE id = :id")
    suspend fun exerciseType(id: Int): CachedExerciseType?

    @Query("SELECT * FROM cached_exercise_type ORDER BY name COLLATE NOCASE")
    fun exerciseTypes(): Flow<List<CachedExerciseType>>

    @Query("SELECT * FROM cached_start_card")
    fun startCards(): Flow<List<CachedStartCard>>

    /**
     * REPLACE deletes any row with the same id and inserts the new one, so every column comes from
     * the argument.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertExerciseType(row: CachedExerciseType)

    // Custom upsert: a plain REPLACE would wipe the stored last-performance
    // columns, so the existing row is read first and those values are carried
    // across before inserting.
    @Transaction
    suspend fun replaceExerciseTypes(rows: List<CachedExerciseType>) {
        // Each row is looked up and written inside one transaction. Types missing from rows are
        // left in place, and isFavorite comes from the incoming row. Example: stored id 7 has
        // lastWeight 60.0 and incoming id 7 has lastWeight null, so the written row has 60.0.
        for (server in rows) {
            val existing = exerciseType(server.id)
            upsertExerciseType(
                if (existing != null) server.copy(
                    lastWeight = existing.lastWeight,
                    lastReps = existing.lastReps,
                    lastDurationSeconds = existing.lastDurationSeconds,
                    lastDistanceMeters = existing.lastDistanceMeters,
                )
                else server,
            )
        }
    }

    // Writes the last-performance columns of a single exercise type.
    @Query(
        "UPDATE cached_exercise_type SET lastWeight = :weight, lastReps = :reps, " +
            "lastDurationSeconds = :duration, lastDistanceMeters = :distance WHERE id = :id",
    )
    /**
     * A null argument writes NULL and so clears that column, and an unknown id updates nothing.
     */
    suspend fun updateLastPerformance(id: Int, weight: Double?, reps: Int?, duration: Int?, distance: Double?)

    @Query("UPDATE cached_exercise_type SET isFavorite = :favorite WHERE id = :id")
    suspend fun setExerciseFavorite(id: Int, favorite: Boolean)

    /**
     * Inserting keeps rows absent from the list, so clearStartCards is needed to drop cards that
     * are no longer wanted.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertStartCards(rows: List<CachedStartCard>)

    @Query("DELETE FROM cached_start_card")
    suspend fun clearStartCards()

    @Query("SELECT * FROM cached_pb")
    suspend fun personalBests(): List<CachedPb>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertPersonalBests(rows: List<CachedPb>)

    @Query("DELETE FROM cached_pb")
    suspend fun clearPersonalBests()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMuscleGroups(rows: List<CachedMuscleGroup>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMuscles(rows: List<CachedMuscle>)

    @Query("SELECT * FROM cached_muscle_group ORDER BY name COLLATE NOCASE")
    fun muscleGroups(): Flow<List<CachedMuscleGroup>>

    @Query("SELECT * FROM cached_muscle ORDER BY name COLLATE NOCASE")
    fun muscles(): Flow<List<CachedMuscle>>
}

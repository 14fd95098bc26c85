/*
 * Defines the Room database at schema version 4 over nine entity tables, gives out three DAOs, and
 * builds it on the file fitnessdroid.db. Room runs the migrations in order from the installed
 * version: 1 to 2, then 2 to 3, then 3 to 4. Any version step that is not covered falls back to
 * dropping and recreating every table, so local data is lost.
 */
package eu.lorbedor.fitnessdroid.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        LocalSession::class,
        LocalExercise::class,
        LocalSet::class,
        CachedExerciseType::class,
        CachedStartCard::class,
        CachedPb::class,
        CachedMuscleGroup::class,
        CachedMuscle::class,
        PendingOp::class,
    ],
    version = 4,
    exportSchema = true,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun opDao(): OpDao
    abstract fun sessionDao(): SessionDao
    abstract fun cacheDao(): CacheDao

    companion object {
        /**
         * Adding a column with no default leaves existing rows NULL, so the matching entity field
         * must stay nullable.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE local_session ADD COLUMN durationSecondsOverride INTEGER")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE local_session ADD COLUMN editedStartEpochMs INTEGER")
            }
        }

        /**
         * Column names, types, nullability and primary key must match CachedPb exactly. Room
         * checks the table against the entity after migrating and will not open the database if
         * they differ.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `cached_pb` (" +
                        "`key` TEXT NOT NULL, " +
                        "`exerciseTypeId` INTEGER NOT NULL, " +
                        "`reps` INTEGER NOT NULL, " +
                        "`weight` REAL NOT NULL, " +
                        "PRIMARY KEY(`key`))",
                )
            }
        }

        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context, AppDatabase::class.java, "fitnessdroid.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                .fallbackToDestructiveMigration()
                .build()
    }
}

package eu.lorbedor.fitnessdroid.data

/** An exercise's recent sessions, newest first, and its heaviest working sets of three months. */
data class ExerciseHistory(
    val entries: List<ExerciseHistoryEntry>,
    val topLifts: List<TopLift>,
)

/** One session's sets of the exercise; date is yyyy-MM-dd. */
data class ExerciseHistoryEntry(
    val date: String,
    val sessionName: String,
    val sets: List<HistorySet>,
)

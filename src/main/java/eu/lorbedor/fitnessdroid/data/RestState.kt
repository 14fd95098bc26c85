package eu.lorbedor.fitnessdroid.data

/**
 * Active rest timer state.
 *
 * `endsAtEpochMs` is the wall-clock timestamp at which the timer reaches zero.
 */
data class RestState(
    val totalSeconds: Int,
    val endsAtEpochMs: Long,
    val secondsLeft: Int,
    val finished: Boolean = false,
)

package eu.lorbedor.fitnessdroid.data

/**
 * Rest-timer alert types.
 */
enum class RestAlert {
    SOUND,
    VIBRATE,
    VISUAL,
    /**
     * NONE is an explicit choice, so no nullable alert type is needed.
     */
    NONE,
}

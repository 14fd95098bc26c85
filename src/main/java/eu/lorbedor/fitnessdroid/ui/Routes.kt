/*
 * Holds the navigation route strings; historyDetail fills the {id} slot of HISTORY_DETAIL, so id
 * 42 gives "history/42".
 */
package eu.lorbedor.fitnessdroid.ui

/** Top-level navigation routes. */
object Routes {
    const val HOME = "home"
    const val SESSION = "session"
    const val HISTORY = "history"
    const val HISTORY_DETAIL = "history/{id}"
    const val STATS = "stats"
    const val PROFILE = "profile"
    const val PICKER = "picker"
    const val SETTINGS = "settings"

    fun historyDetail(id: Int): String = "history/$id"
}

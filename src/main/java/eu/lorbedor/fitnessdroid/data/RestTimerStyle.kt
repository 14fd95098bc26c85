package eu.lorbedor.fitnessdroid.data

/** How the rest timer is shown. */
enum class RestTimerStyle { FULLSCREEN, BANNER }

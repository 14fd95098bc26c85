package eu.lorbedor.fitnessdroid.data

/** App settings with their defaults. */
data class AppSettings(
    val restTimerStyle: RestTimerStyle = RestTimerStyle.FULLSCREEN,
    val restAlert: RestAlert = RestAlert.VIBRATE,
    val defaultRestSeconds: Int = 90,
    val weightStep: Double = 2.5,
    val autoRelogin: Boolean = true,
    /** Custom bar weights in kg. */
    val customBarWeights: List<Double> = listOf(15.0)
)

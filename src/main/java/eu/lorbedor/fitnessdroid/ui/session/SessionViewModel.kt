package eu.lorbedor.fitnessdroid.ui.session

/** Formate un nombre en omettant les décimales nulles (80 plutôt que 80.0). */
fun Double.compact(): String =
    if (this % 1.0 == 0.0) toInt().toString() else "%.1f".format(this)

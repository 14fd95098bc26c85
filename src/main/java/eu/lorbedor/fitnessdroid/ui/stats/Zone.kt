package eu.lorbedor.fitnessdroid.ui.stats

/** The parts of the body figure that BodyHeatMap colours. */
enum class Zone { CHEST, SHOULDERS, TRAPS, ARMS, FOREARMS, BACK, LOWERBACK, CORE, CALVES, QUADS, GLUTES, HAMSTRINGS }

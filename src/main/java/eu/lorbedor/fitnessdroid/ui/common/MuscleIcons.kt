package eu.lorbedor.fitnessdroid.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.filled.Accessibility
import androidx.compose.material.icons.filled.AirlineSeatLegroomExtra
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.FrontHand
import androidx.compose.material.icons.filled.Grid4x4
import androidx.compose.material.icons.filled.SportsGymnastics
import androidx.compose.material.icons.filled.SportsMartialArts
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Maps a muscle-group [iconKey] (or a free-text group name) to a Material icon.
 *
 * Priority: `iconKey` → muscle-group NAME heuristic
 * (substring match) → fallback [Icons.Default.FavoriteBorder].
 */
object MuscleIcons {

    /**
     * Resolve a Material [ImageVector] from an [iconKey].
     * Returns `null` for unrecognised keys or a null key so the caller can fall back.
     * Used by [resolve] and reusable wherever a pure iconKey lookup is needed
     * without a group-name fallback.
     */
    fun forKey(iconKey: String?): ImageVector? = when (iconKey?.lowercase()) {
        "chest" -> Icons.Default.FitnessCenter
        "back" -> Icons.Default.SportsGymnastics
        "legs" -> Icons.Default.AirlineSeatLegroomExtra
        "shoulders" -> Icons.Default.SportsMartialArts
        "arms" -> Icons.Default.FrontHand
        "core" -> Icons.Default.Grid4x4
        "cardio" -> Icons.AutoMirrored.Filled.DirectionsRun
        "fullbody" -> Icons.Default.Accessibility
        else -> null
    }

    /** Resolve from a group-name string (case-insensitive). */
    fun forGroupName(name: String?): ImageVector {
        // A null name becomes "", which matches no branch and gets FavoriteBorder. Lowercasing
        // here is what makes matching case-insensitive, so every key below must stay lowercase.
        val n = name?.lowercase() ?: ""
        // Branches are tested top to bottom and the first substring hit wins, so a name touching
        // several groups takes the earliest: "Rygg och ben" gives the back icon, not the legs
        // icon. Short keys such as "lat", "ben" or "hel" also match inside longer words.
        return when {
            "bröst" in n || "chest" in n -> Icons.Default.FitnessCenter
            "rygg" in n || "back" in n || "lat" in n -> Icons.Default.SportsGymnastics
            "ben" in n || "leg" in n || "quad" in n || "vad" in n -> Icons.Default.AirlineSeatLegroomExtra
            "axl" in n || "shoulder" in n || "delt" in n -> Icons.Default.SportsMartialArts
            "arm" in n || "bicep" in n || "tricep" in n -> Icons.Default.FrontHand
            "mage" in n || "core" in n || "abs" in n || "bål" in n -> Icons.Default.Grid4x4
            "kondition" in n || "cardio" in n || "löp" in n -> Icons.AutoMirrored.Filled.DirectionsRun
            "hel" in n || "full" in n -> Icons.Default.Accessibility
            else -> Icons.Default.FavoriteBorder
        }
    }

    /** Combined: prefer iconKey, fall back to group-name heuristic. */
    fun resolve(iconKey: String?, groupName: String?): ImageVector =
        forKey(iconKey) ?: forGroupName(groupName)
}

package eu.lorbedor.fitnessdroid.ui.picker

import androidx.compose.ui.graphics.vector.ImageVector

/** Presentation row for one picker entry. */
data class ExerciseRow(
    val id: Int,
    val name: String,
    val subtitle: String,
    val badges: List<String>,
    val favorite: Boolean,
    val icon: ImageVector,
)

package eu.lorbedor.fitnessdroid.ui.session

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** Un disque de poids : masse en grammes, couleur et dimensions d'affichage. */
data class Plate(
    val grams: Int,
    val color: Color,
    val heightDp: Dp,
    val widthDp: Dp,
)

/*
 * Draws a front and a back body outline side by side and colours each body region by how much
 * training volume it received. Named muscle groups map to figure zones, and their volumes are
 * summed per zone. Each sum is scaled against the largest one and turned into a colour between two
 * given colours. Shapes are placed in a fixed 100×195 unit space that is stretched to the canvas
 * size.
 */
package eu.lorbedor.fitnessdroid.ui.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import java.util.Locale

// Mappar ett muskelgruppsnamn (svenska eller engelska) till figurzoner.
private fun zonesFor(groupName: String): List<Zone> {
    // The first matching branch wins, so order matters. "Armar och axlar" hits "axl" before "arm"
    // and colours only the shoulders and traps. A name matching no branch adds no heat.
    val s = groupName.lowercase(Locale.ROOT)
    return when {
        "bröst" in s || "chest" in s -> listOf(Zone.CHEST)
        "axl" in s || "shoulder" in s || "delt" in s -> listOf(Zone.SHOULDERS, Zone.TRAPS)
        "arm" in s || "bicep" in s || "tricep" in s -> listOf(Zone.ARMS, Zone.FOREARMS)
        "rygg" in s || "back" in s || "lat" in s -> listOf(Zone.BACK, Zone.LOWERBACK)
        "mage" in s || "core" in s || "abs" in s || "bål" in s -> listOf(Zone.CORE)
        "vad" in s || "calv" in s -> listOf(Zone.CALVES)
        "ben" in s || "leg" in s || "quad" in s || "glut" in s || "hamstring" in s ->
            listOf(Zone.QUADS, Zone.GLUTES, Zone.HAMSTRINGS)
        else -> emptyList()
    }
}

/**
 * Enkel kropps-heatmap (framsida + baksida) där muskelgruppsnamn mappas till
 * figurzoner och färgas efter volym, från [baseColor] (=inget arbete) till
 * [hotColor] (=mest arbete).
 */
@Composable
fun BodyHeatMap(
    muscleVolumes: Map<String, Double>,
    baseColor: Color,
    hotColor: Color,
    modifier: Modifier = Modifier,
) {
    // One group can feed several zones, and several groups can feed one zone, so volumes add up.
    // For example, "Ben" and "Glutes" both add to GLUTES.
    val zoneHeat = HashMap<Zone, Double>()
    for ((name, vol) in muscleVolumes) {
        for (zone in zonesFor(name)) zoneHeat[zone] = (zoneHeat[zone] ?: 0.0) + vol
    }
    // Scaling against the hottest zone makes it full hotColor. If there is no positive total, 1.0
    // is used so the division stays finite and every zone keeps its baseColor.
    val maxVal = zoneHeat.values.maxOrNull()?.takeIf { it > 0.0 } ?: 1.0

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // 120×234 dp matches the 100×195 unit ratio, scaled 1.2 both ways, so the figure is not
        // distorted.
        Canvas(modifier = Modifier.size(width = 120.dp, height = 234.dp)) {
            drawFigureFront { zone -> heat(baseColor, hotColor, zoneHeat, maxVal, zone) }
        }
        Canvas(modifier = Modifier.size(width = 120.dp, height = 234.dp)) {
            drawFigureBack { zone -> heat(baseColor, hotColor, zoneHeat, maxVal, zone) }
        }
    }
}

private fun heat(
    baseColor: Color,
    hotColor: Color,
    zoneHeat: Map<Zone, Double>,
    maxVal: Double,
    zone: Zone,
): Color {
    // With CHEST at 300 and SHOULDERS at 150, CHEST gives 1.0 and SHOULDERS gives 0.5. Missing
    // zones give 0. Negative results are clamped to baseColor.
    val v = (zoneHeat[zone] ?: 0.0) / maxVal
    return lerp(baseColor, hotColor, v.toFloat().coerceIn(0f, 1f))
}

// --- Teckning (canvas-enheter: bredd 0..100, höjd 0..195) ---------------------

private fun DrawScope.px(x: Double, y: Double, w: Double, h: Double, r: Double, color: Color) {
    // Converts unit coordinates to pixels. Corner radius uses only the x scale, so it matches the
    // y scale only while the canvas keeps the 100:195 ratio.
    val sx = size.width / 100f
    val sy = size.height / 195f
    drawRoundRect(
        color = color,
        topLeft = Offset((x * sx).toFloat(), (y * sy).toFloat()),
        size = Size((w * sx).toFloat(), (h * sy).toFloat()),
        cornerRadius = CornerRadius((r * sx).toFloat()),
    )
}

private fun DrawScope.head(neutral: Color) {
    val sx = size.width / 100f
    val sy = size.height / 195f
    drawCircle(color = neutral, radius = 9f * sx, center = Offset(50f * sx, 12f * sy))
}

private fun DrawScope.drawFigureFront(heat: (Zone) -> Color) {
    // Parts that belong to no zone use the CORE colour at 25% opacity, so they stay faint but keep
    // the same tint.
    val neutral = heat(Zone.CORE).copy(alpha = 0.25f)
    head(neutral)
    px(43.0, 22.0, 14.0, 7.0, 3.0, neutral) // nacke

    px(26.0, 30.0, 15.0, 12.0, 6.0, heat(Zone.SHOULDERS)) // fram-axel v
    px(59.0, 30.0, 15.0, 12.0, 6.0, heat(Zone.SHOULDERS)) // höger

    // The shoulders are drawn first, so the chest pads overlapping them are painted on top.
    px(33.0, 34.0, 15.0, 14.0, 6.0, heat(Zone.CHEST)) // bröst v
    px(52.0, 34.0, 15.0, 14.0, 6.0, heat(Zone.CHEST))

    px(36.0, 50.0, 28.0, 26.0, 8.0, heat(Zone.CORE)) // mage

    px(22.0, 40.0, 8.0, 24.0, 4.0, heat(Zone.ARMS)) // överarmar
    px(70.0, 40.0, 8.0, 24.0, 4.0, heat(Zone.ARMS))
    px(21.0, 66.0, 7.0, 20.0, 3.5, heat(Zone.FOREARMS)) // underarmar
    px(72.0, 66.0, 7.0, 20.0, 3.5, heat(Zone.FOREARMS))

    px(34.0, 80.0, 13.0, 42.0, 6.0, heat(Zone.QUADS)) // lår fram v
    px(53.0, 80.0, 13.0, 42.0, 6.0, heat(Zone.QUADS))

    px(36.0, 126.0, 10.0, 30.0, 5.0, neutral) // skenor
    px(54.0, 126.0, 10.0, 30.0, 5.0, neutral)
}

private fun DrawScope.drawFigureBack(heat: (Zone) -> Color) {
    // The back figure has no neck piece. The traps rectangle starts at the neck height.
    head(heat(Zone.CORE).copy(alpha = 0.25f))

    px(40.0, 22.0, 20.0, 10.0, 4.0, heat(Zone.TRAPS)) // trapets
    px(34.0, 33.0, 32.0, 22.0, 8.0, heat(Zone.BACK)) // ryggstycke
    px(38.0, 57.0, 24.0, 18.0, 7.0, heat(Zone.LOWERBACK)) // ländstycke

    px(22.0, 40.0, 8.0, 24.0, 4.0, heat(Zone.ARMS))
    px(70.0, 40.0, 8.0, 24.0, 4.0, heat(Zone.ARMS))
    px(21.0, 66.0, 7.0, 20.0, 3.5, heat(Zone.FOREARMS))
    px(72.0, 66.0, 7.0, 20.0, 3.5, heat(Zone.FOREARMS))

    px(35.0, 77.0, 30.0, 14.0, 6.0, heat(Zone.GLUTES)) // säte
    px(34.0, 93.0, 13.0, 32.0, 6.0, heat(Zone.HAMSTRINGS)) // bak-lår v
    px(53.0, 93.0, 13.0, 32.0, 6.0, heat(Zone.HAMSTRINGS))
    px(36.0, 128.0, 10.0, 28.0, 5.0, heat(Zone.CALVES)) // vader v
    px(54.0, 128.0, 10.0, 28.0, 5.0, heat(Zone.CALVES))
}

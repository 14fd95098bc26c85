package eu.lorbedor.fitnessdroid.ui.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import eu.lorbedor.fitnessdroid.data.BodyMeasurement
import java.time.OffsetDateTime

/**
 * Graphique du composite corporel : une courbe par série, les mesures étant
 * ordonnées par date. Toutes les séries partagent la même échelle verticale
 * (de 90 % du minimum à 110 % du maximum de toutes les valeurs).
 * Les mesures dont la date ne se lit pas sont ignorées ; rien n'est tracé
 * avec moins de deux mesures datées ou sans aucune valeur.
 *
 * La courbe est tracée directement avec l'API [Canvas] de Compose.
 */
@Composable
fun CompositionGraph(
    measurements: List<BodyMeasurement>,
    series: List<CompositionSeries>,
    modifier: Modifier = Modifier,
) {
    // Keeps original indices rather than measurements, so series values are looked up by input
    // position while drawing follows date order.
    val points = measurements
        .mapIndexedNotNull { i, m ->
            val t = runCatching { OffsetDateTime.parse(m.date).toInstant().toEpochMilli() }.getOrNull()
                ?: return@mapIndexedNotNull null
            i to t
        }
        .sortedBy { it.second }
        .map { it.first }
    // Two points are needed because x divides by points.size - 1.
    if (points.size < 2) return

    val allValues = series.flatMap { s -> s.values }.filterNotNull()
    if (allValues.isEmpty()) return
    val min = allValues.min() * 0.9
    val max = allValues.max() * 1.1
    // Values 60 and 80 give min 54, max 88 and range 34. All zeros give range 0, which is replaced
    // by 1.
    val range = (max - min).takeIf { it > 0 } ?: 1.0

    val drawScope: DrawScope.() -> Unit = remember(points, min, range, series) {
        {
            series.forEach { s ->
                val path = Path()
                var started = false
                points.forEachIndexed { pos, idx ->
                    val value = s.values.getOrNull(idx) ?: return@forEachIndexed
                    // Points are spaced by rank, not time: three points on width 300 land at 0,
                    // 150 and 300.
                    val x = pos.toFloat() / (points.size - 1) * size.width
                    val y = size.height - ((value - min) / range).toFloat() * size.height
                    if (!started) { path.moveTo(x, y); started = true } else path.lineTo(x, y)
                    drawCircle(color = s.color, radius = 5f, center = Offset(x, y))
                }
                if (started) drawPath(path, color = s.color, style = Stroke(width = 4f))
            }
        }
    }

    Canvas(modifier = modifier.fillMaxWidth().height(160.dp), onDraw = drawScope)
}

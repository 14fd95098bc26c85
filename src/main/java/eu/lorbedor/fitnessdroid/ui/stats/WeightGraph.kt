package eu.lorbedor.fitnessdroid.ui.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import eu.lorbedor.fitnessdroid.data.BodyMeasurement
import java.time.OffsetDateTime

/**
 * Viktgraf: de råa mätningarna som en mjuk (glidande medelvärde) linje + en
 * streckad räta linje som visar trenden.
 */
@Composable
fun WeightGraph(
    measurements: List<BodyMeasurement>,
    lineColor: Color,
    gridColor: Color,
    pointColor: Color,
    modifier: Modifier = Modifier,
) {
    // Measurements whose date fails to parse are dropped; the rest are ordered by time so the line
    // runs left to right.
    val raw = measurements
        .mapNotNull { m ->
            runCatching { OffsetDateTime.parse(m.date).toInstant().toEpochMilli().toFloat() to m.weightKg.toFloat() }
                .getOrNull()
        }
        .sortedBy { it.first }
    // Fewer than two points draws nothing, since both the x range and the trend need at least two.
    if (raw.size < 2) return

    // Allt inom ett dygn → dagen har ingen roll; plotta mätarna som på varandra
    // följande punkter i stället för att krympa dem till en vertikal nål.
    val oneDayMs = 24f * 3600f * 1000f
    val pts = if (raw.last().first - raw.first().first < oneDayMs) {
        raw.mapIndexed { i, (_, kg) -> i.toFloat() to kg }
    } else {
        raw
    }
    val minX = pts.first().first
    val maxX = pts.last().first
    // Y-skalan pressas in i mätintervallet (+ lite marginal) så variationen syns —
    // annars syns bara den platta trendlinjen (kroppsvikten rör sig ofta ±1 kg runt
    // samma värde, och utan detta hamnar alla mätningar i samma pixelrad).
    val lo = pts.minOf { it.second }
    val hi = pts.maxOf { it.second }
    // Identical weights would give a zero span and divide by zero in yOf; falling back to 1 kg
    // turns 80 kg into a 79.85–80.15 range.
    val spanRaw = (hi - lo).takeIf { it > 0f } ?: 1f
    val pad = spanRaw * 0.15f
    val minY = lo - pad
    val maxY = hi + pad

    // Rådata har mätbrus — en sevärd linje kräver utjämning. Ett centrerat
    // glidande medelvärde över upp till fem punkter stryker det lilla bruset bort.
    val smoothed = pts.mapIndexed { i, (x, _) ->
        val window = pts.subList((i - 2).coerceAtLeast(0), (i + 2).coerceAtMost(pts.lastIndex) + 1)
        // The window is trimmed at the ends: index 0 averages points 0–2 and index 1 averages
        // points 0–3.
        x to window.map { it.second }.average().toFloat()
    }

    // Trendlinjen = minsta-kvadrat-regressionen över de råa mätningarna (inte de
    // utjämnade ändpunkterna) så lutningen inte påverkas av utjämningen i kanterna.
    val meanX = pts.map { it.first }.average().toFloat()
    val meanY = pts.map { it.second }.average().toFloat()
    val varX = pts.sumOf { ((it.first - meanX) * (it.first - meanX)).toDouble() }
    // If all x values are equal the slope is undefined, so the trend is drawn flat.
    val slope = if (varX == 0.0) 0f
    else (pts.sumOf { ((it.first - meanX) * (it.second - meanY)).toDouble() } / varX).toFloat()
    val intercept = meanY - slope * meanX

    Canvas(modifier.fillMaxWidth().height(160.dp)) {
        // The divisor is kept at 1 or more so that equal x bounds cannot divide by zero.
        fun xOf(x: Float) = (x - minX) / (maxX - minX).coerceAtLeast(1f) * size.width
        // Canvas y grows downward, so heavier weights are flipped towards the top.
        fun yOf(y: Float) = size.height - ((y - minY) / (maxY - minY)) * size.height

        // Trendlinjen (streckad)
        drawLine(
            color = gridColor,
            start = Offset(0f, yOf(slope * minX + intercept)),
            end = Offset(size.width, yOf(slope * maxX + intercept)),
            strokeWidth = 3f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 10f)),
        )
        // Den utjämnade viktlinjen
        val path = Path()
        smoothed.forEachIndexed { i, (x, y) ->
            if (i == 0) path.moveTo(xOf(x), yOf(y)) else path.lineTo(xOf(x), yOf(y))
        }
        drawPath(path, color = lineColor, style = Stroke(width = 5f))
        // Mätpunkterna (de råa värdena)
        pts.forEach { (x, y) -> drawCircle(pointColor, radius = 6f, center = Offset(xOf(x), yOf(y))) }
    }
}

/*
 * Works out which plates go on each side of a bar for a target weight and shows the result in a
 * dialog. platesPerSide converts the load per side to whole grams and fills it greedily from
 * PLATES. The dialog runs it for the standard 20 kg bar, for no bar and for each custom bar
 * weight, and draws the plates as coloured boxes with a text summary.
 */
package eu.lorbedor.fitnessdroid.ui.session

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** The plates at hand, heaviest first. */
private val PLATES = listOf(
    Plate(25_000, Color(0xFFD32F2F), 96.dp, 18.dp),
    Plate(20_000, Color(0xFF1976D2), 96.dp, 16.dp),
    Plate(15_000, Color(0xFFFBC02D), 88.dp, 14.dp),
    Plate(10_000, Color(0xFF388E3C), 80.dp, 12.dp),
    Plate(5_000, Color(0xFFBDBDBD), 64.dp, 10.dp),
    Plate(2_500, Color(0xFF424242), 52.dp, 8.dp),
    Plate(1_250, Color(0xFF9E9E9E), 44.dp, 6.dp),
)

/** Plates per side for [totalKg] on a bar of [barKg], heaviest first, and the grams per side left over. */
fun platesPerSide(totalKg: Double, barKg: Double): Pair<List<Plate>, Int> {
    // Half the load above the bar, rounded to grams. 100 kg on a 20 kg bar gives 40000, which
    // takes 25000 and 15000 and leaves 0. For 61.5 kg it is 20750, which takes 20000 and leaves
    // 750, below the lightest plate. A total under the bar gives a negative remainder and no
    // plates.
    var left = ((totalKg - barKg) * 1000 / 2).roundToInt()
    val plates = mutableListOf<Plate>()
    for (p in PLATES) while (left >= p.grams) { plates += p; left -= p.grams }
    return plates to left
}

/** Plates per side for [weightKg] on a 20 kg bar, without a bar, and on each custom bar. */
@Composable
fun PlateCalculatorDialog(weightKg: Double, customBars: List<Double>, onDismiss: () -> Unit) {
    val bars = listOf("Stång 20 kg" to 20.0, "Ingen stång" to 0.0) + customBars.map { "Egen stång ${it.compact()} kg" to it }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Skivor för ${weightKg.compact()} kg") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                bars.forEach { (label, bar) ->
                    val (plates, left) = platesPerSide(weightKg, bar)
                    Text(label, style = MaterialTheme.typography.titleSmall)
                    // The order of the checks matters: a weight below the bar is caught first,
                    // because its negative remainder would otherwise fall to the last branch.
                    when {
                        weightKg < bar -> Text("Lättare än stången")
                        // Exactly the bar weight gives no plates and no remainder.
                        plates.isEmpty() && left == 0 -> Text("Inga skivor")
                        else -> {
                            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                                // For 21 kg on the 20 kg bar, the 500 g per side is below every
                                // plate, so no box is drawn and the text shows only the remainder.
                                plates.forEach { Box(Modifier.size(it.widthDp, it.heightDp / 2).background(it.color)) }
                            }
                            Text(plates.joinToString(" + ") { (it.grams / 1000.0).compact() } + " kg per sida" +
                                if (left > 0) " (${(left / 1000.0).compact()} kg kvar)" else "")
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Stäng") } },
    )
}

package eu.lorbedor.fitnessdroid.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class GymRepository {

    // Missing order falls back to 0 and a missing warm-up flag to false; the other fields stay null.
    private fun parseHistorySet(element: JsonElement): HistorySet {
        // Throws IllegalArgumentException unless the element is a JSON object; a field holding an
        // object or array also throws, at jsonPrimitive.
        val obj = element.jsonObject
        // A JSON null or an unparsable primitive yields null rather than throwing, and quoted
        // numbers like "5" still parse.
        return HistorySet(
            order = obj["order"]?.jsonPrimitive?.intOrNull ?: 0,
            weight = obj["weight"]?.jsonPrimitive?.doubleOrNull,
            reps = obj["reps"]?.jsonPrimitive?.intOrNull,
            distanceMeters = obj["distanceMeters"]?.jsonPrimitive?.doubleOrNull,
            durationSeconds = obj["durationSeconds"]?.jsonPrimitive?.intOrNull,
            rpe = obj["rpe"]?.jsonPrimitive?.doubleOrNull,
            isWarmup = obj["isWarmup"]?.jsonPrimitive?.booleanOrNull ?: false
        )
    }
}

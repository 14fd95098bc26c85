package eu.lorbedor.fitnessdroid.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

// Helper to safely get nullable String? for JsonNull values.
private fun JsonPrimitive.contentOrNull(): String? = if (this is JsonNull) null else content

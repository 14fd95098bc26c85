/*
 * Orders JSON objects ascending by their integer "order" field. A missing or non-integer order
 * counts as 0, and a non-object element throws.
 */
package eu.lorbedor.fitnessdroid.data

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ReferenceDataJsonOrderComparator : Comparator<JsonElement> {
  override fun compare(a: JsonElement, b: JsonElement): Int {
    val x = a.jsonObject["order"]?.jsonPrimitive?.intOrNull ?: 0
    val y = b.jsonObject["order"]?.jsonPrimitive?.intOrNull ?: 0
    return compareValues(x, y)
  }
}

@file:JvmName("AuthRepositoryKt")

package eu.lorbedor.fitnessdroid.data

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * JsonNull's content is the text "null", so it's checked first; empty content also yields null.
 */
internal fun JsonPrimitive.contentOrNullSafe(): String? =
    if (this is JsonNull || content.isEmpty()) null else content

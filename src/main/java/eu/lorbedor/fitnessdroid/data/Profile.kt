/*
 * A user profile that kotlinx.serialization can encode; only username is required, and the other
 * fields default to null when absent.
 */
package eu.lorbedor.fitnessdroid.data

import kotlinx.serialization.Serializable

@Serializable
data class Profile(
    val username: String,
    val displayName: String? = null,
    val email: String? = null,
    val bodyWeightKg: Double? = null,
)

package eu.lorbedor.fitnessdroid.data

import kotlinx.serialization.json.Json

/** Direct server reads that the app does not cache. */
class GymApi(private val client: GraphQlClient, private val auth: AuthRepository) {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun myProfile(): Profile {
        val data = client.execute("query{myProfile{username displayName email bodyWeightKg}}", token = auth.bearerToken())
        return json.decodeFromJsonElement(Profile.serializer(), data["myProfile"] ?: throw GraphQlException(listOf("Ingen profil")))
    }
}

package eu.lorbedor.fitnessdroid.data

import eu.lorbedor.fitnessdroid.data.local.AppDatabase
import eu.lorbedor.fitnessdroid.data.local.CachedExerciseType
import eu.lorbedor.fitnessdroid.data.local.CachedMuscle
import eu.lorbedor.fitnessdroid.data.local.CachedMuscleGroup
import eu.lorbedor.fitnessdroid.data.local.CachedPb
import eu.lorbedor.fitnessdroid.data.local.CachedStartCard
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Fetches reference data over GraphQL and writes it to the local cache and the token store.
 */
class GymRepository(private val db: AppDatabase, private val client: GraphQlClient, private val auth: AuthRepository, private val store: TokenStore) {

    /** Muskelgrupper, muskler, PB:er, profil, övningskatalog och startkort → cache.
     *  De flesta sektioner fångar sina egna fel så att en trasig del inte
     *  stoppar resten; övningskatalogen gör det inte. */
    suspend fun refreshReferenceData() {
        // One bearer token is fetched once and used for every query below.
        val token = auth.bearerToken()
        runCatching {
            // The fallback query omits iconKey, so groups are cached with a null icon.
            val data = try {
                client.execute("query{muscleGroups{id name iconKey}}", token = token)
            } catch (e: GraphQlException) {
                client.execute("query{muscleGroups{id name}}", token = token)
            }
            db.cacheDao().upsertMuscleGroups(data["muscleGroups"]!!.jsonArray.map { el ->
                val m = el.jsonObject
                CachedMuscleGroup(m["id"]!!.jsonPrimitive.int, m["name"]!!.jsonPrimitive.content, m["iconKey"]?.jsonPrimitive?.contentOrNull())
            })
        }
        runCatching {
            val data = client.execute("query{muscles{id name muscleGroupId}}", token = token)
            db.cacheDao().upsertMuscles(data["muscles"]!!.jsonArray.map { el ->
                val m = el.jsonObject
                CachedMuscle(m["id"]!!.jsonPrimitive.int, m["name"]!!.jsonPrimitive.content, m["muscleGroupId"]?.jsonPrimitive?.intOrNull)
            })
        }
        // PB:er; poster utan reps eller vikt hoppas över
        runCatching {
            val data = client.execute("query{personalBests{exerciseTypeId repRecords{reps weight}}}", token = token)
            val rows = data["personalBests"]!!.jsonArray.flatMap { el ->
                val pb = el.jsonObject
                val exTypeId = pb["exerciseTypeId"]!!.jsonPrimitive.int
                pb["repRecords"]!!.jsonArray.mapNotNull { r ->
                    val rec = r.jsonObject
                    val reps = rec["reps"]?.jsonPrimitive?.intOrNull ?: return@mapNotNull null
                    val weight = rec["weight"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
                    CachedPb("$exTypeId-$reps", exTypeId, reps, weight)
                }
            }
            // Rows are built before the clear, so a parse failure keeps the old personal bests.
            // The key is "type-reps", for example "12-5", so two records with the same reps for
            // one type share a key.
            db.cacheDao().clearPersonalBests(); db.cacheDao().upsertPersonalBests(rows)
        }
        // Profil: kroppsvikt + visningsnamn
        runCatching {
            val data = client.execute("query{myProfile{bodyWeightKg displayName}}", token = token)
            val profile = data["myProfile"]?.jsonObject
            // A missing profile saves null for both body weight and display name.
            store.saveBodyWeight(profile?.get("bodyWeightKg")?.jsonPrimitive?.doubleOrNull)
            store.saveDisplayName(profile?.get("displayName")?.jsonPrimitive?.contentOrNull())
        }
        // Favoritövningar
        val favoriteIds = runCatching {
            val data = client.execute("query{favoriteExercises{id}}", token = token)
            data["favoriteExercises"]!!.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.int }.toSet()
        }.getOrDefault(emptySet())
        // Vid GraphQL-fel hämtas katalogen igen utan defaultRestSeconds.
        val exerciseFields = "id name description metValue tracksWeight tracksReps tracksDistance tracksDuration isBodyweight"
        // The catalog is not wrapped in runCatching: a failure here leaves this method and skips
        // the start cards. Only a GraphQlException triggers the retry.
        val exercises = try {
            client.execute("query{exerciseTypes{" + exerciseFields + " defaultRestSeconds exerciseTypeMuscles{muscle{id}}}}", token = token)
        } catch (e: GraphQlException) {
            client.execute("query{exerciseTypes{" + exerciseFields + " exerciseTypeMuscles{muscle{id}}}}", token = token)
        }
        val types = exercises["exerciseTypes"]!!.jsonArray.map { el ->
            val et = el.jsonObject
            CachedExerciseType(
                id = et["id"]!!.jsonPrimitive.int,
                name = et["name"]!!.jsonPrimitive.content,
                description = et["description"]?.jsonPrimitive?.contentOrNull(),
                metValue = et["metValue"]?.jsonPrimitive?.doubleOrNull ?: 5.0,
                tracksWeight = et["tracksWeight"]?.jsonPrimitive?.booleanOrNull ?: false,
                tracksReps = et["tracksReps"]?.jsonPrimitive?.booleanOrNull ?: false,
                tracksDistance = et["tracksDistance"]?.jsonPrimitive?.booleanOrNull ?: false,
                tracksDuration = et["tracksDuration"]?.jsonPrimitive?.booleanOrNull ?: false,
                isBodyweight = et["isBodyweight"]?.jsonPrimitive?.booleanOrNull ?: false,
                muscleIds = et["exerciseTypeMuscles"]?.jsonArray
                    ?.mapNotNull { it.jsonObject["muscle"]?.jsonObject?.get("id")?.jsonPrimitive?.intOrNull }
                    ?.joinToString(",") ?: "",
                favorite = favoriteIds.contains(et["id"]!!.jsonPrimitive.int),
                defaultRestSeconds = et["defaultRestSeconds"]?.jsonPrimitive?.intOrNull,
            )
        }
        db.cacheDao().replaceExerciseTypes(types)
        // Startkort: mallar + favoritpass
        val cards = mutableListOf<CachedStartCard>()
        runCatching {
            val data = client.execute("query{workoutTemplates{id name exercises{order exerciseType{id}}}}", token = token)
            data["workoutTemplates"]!!.jsonArray.forEachIndexed { idx, el ->
                val t = el.jsonObject
                // sortedBy puts entries with no order first; entries without an exercise type id
                // are then dropped.
                val ids = t["exercises"]!!.jsonArray.sortedBy { it.jsonObject["order"]?.jsonPrimitive?.intOrNull }
                    .mapNotNull { it.jsonObject["exerciseType"]?.jsonObject?.get("id")?.jsonPrimitive?.intOrNull }
                cards += CachedStartCard("template-${t["id"]!!.jsonPrimitive.int}", t["name"]!!.jsonPrimitive.content, "Mall · ${ids.size} övningar", ids.joinToString(","), t["id"]!!.jsonPrimitive.int, idx)
            }
        }
        runCatching {
            val data = client.execute("query{favoriteGymSessions{id name gymSessionExercises{order exerciseType{id}}}}", token = token)
            data["favoriteGymSessions"]!!.jsonArray.forEachIndexed { idx, el ->
                val s = el.jsonObject
                val ids = s["gymSessionExercises"]!!.jsonArray.sortedBy { it.jsonObject["order"]?.jsonPrimitive?.intOrNull }
                    .mapNotNull { it.jsonObject["exerciseType"]?.jsonObject?.get("id")?.jsonPrimitive?.intOrNull }
                // Favourite sessions get sort position 100 + index and no template id, so they
                // come after templates whose position is their index (0, 1, 2…).
                cards += CachedStartCard("favsession-${s["id"]!!.jsonPrimitive.int}", s["name"]?.jsonPrimitive?.contentOrNull() ?: "Favoritpass", "Favorit · ${ids.size} övningar", ids.joinToString(","), null, 100 + idx)
            }
        }
        // Start cards are cleared and rewritten together, so if both card queries fail the cached
        // cards end up empty.
        db.cacheDao().clearStartCards(); db.cacheDao().upsertStartCards(cards)
    }

}

// Stand-in for the FitnessDroid backend (see README): a GraphQL server on 127.0.0.1 that serves the
// operations the app sends, from stubs/schema.graphqls, over the state in GymData; also the update feed.
package eu.lorbedor.fitnessdroid.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import graphql.ExecutionInput
import graphql.GraphQL
import graphql.Scalars
import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import graphql.schema.GraphQLScalarType
import graphql.schema.idl.RuntimeWiring
import graphql.schema.idl.SchemaGenerator
import graphql.schema.idl.SchemaParser
import java.io.Closeable
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** An APK that the update feed offers, with the version it claims. */
data class UpdateFile(val apk: Path, val versionCode: Long, val versionName: String)

class StubServer(
    port: Int = 0,
    tokenLifetime: Duration = Duration.ofHours(1),
    private val update: UpdateFile? = null,
    seed: Path = Path.of("stubs/seed.json"),
    schema: Path = Path.of("stubs/schema.graphqls"),
) : Closeable {
    val data = GymData(Json.parseToJsonElement(Files.readString(seed)).jsonObject, tokenLifetime)
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = http.address.port
    val apiUrl: String get() = "http://127.0.0.1:$port/graphql"

    private val graphQl: GraphQL = run {
        val open = mapOf<String, (Args) -> Any?>(
            "validateSession" to data::validateSession, "login" to data::login,
            "refreshAccessToken" to data::refreshAccessToken, "logoutAsync" to data::logout,
        )
        val query = mapOf<String, (Args) -> Any?>(
            "muscleGroups" to { _ -> data.muscleGroups() }, "muscles" to { _ -> data.muscles() },
            "exerciseTypes" to { _ -> data.exerciseTypes() }, "favoriteExercises" to { _ -> data.favoriteExercises() },
            "workoutTemplates" to { _ -> data.workoutTemplates() }, "favoriteGymSessions" to { _ -> data.favoriteGymSessions() },
            "activeGymSession" to { _ -> data.activeGymSession() }, "gymSession" to data::gymSession,
            "gymSessions" to data::gymSessions, "lastExercisePerformance" to data::lastExercisePerformance,
            "gymSessionStats" to data::gymSessionStats, "gymSessionSummary" to data::summary,
            "workoutStats" to data::workoutStats, "personalBests" to { _ -> data.personalBests() },
            "myProfile" to { _ -> data.profile() }, "bodyMeasurements" to { _ -> data.bodyMeasurements() },
        )
        val mutation = mapOf<String, (Args) -> Any?>(
            "addFavoriteExercise" to data::addFavorite, "removeFavoriteExercise" to data::removeFavorite,
            "startGymSession" to input(data::startGymSession), "addExerciseToSession" to input(data::addExercise),
            "addSessionSet" to input(data::addSet), "updateSessionSet" to input(data::updateSet),
            "removeSessionSet" to data::removeSet, "completeGymSession" to input(data::completeGymSession),
            "updateGymSession" to input(data::updateGymSession), "updateBodyWeight" to data::updateBodyWeight,
            "addBodyMeasurement" to input(data::addMeasurement), "updateBodyMeasurement" to input(data::updateMeasurement),
            "deleteBodyMeasurement" to data::deleteMeasurement,
        )
        fun fetchers(ops: Map<String, (Args) -> Any?>, guarded: Boolean) = ops.mapValues { (_, op) ->
            DataFetcher { env: DataFetchingEnvironment ->
                if (guarded && env.graphQlContext.get<Boolean>(AUTHORIZED) != true) fail("Inte inloggad")
                op(env.arguments)
            }
        }
        val wiring = RuntimeWiring.newRuntimeWiring()
            .scalar(GraphQLScalarType.newScalar().name("UUID").coercing(Scalars.GraphQLString.coercing).build())
            .type("Query") { it.dataFetchers(fetchers(open.filterKeys { k -> k == "validateSession" }, false) + fetchers(query, true)) }
            .type("Mutation") { it.dataFetchers(fetchers(open.filterKeys { k -> k != "validateSession" }, false) + fetchers(mutation, true)) }
            .build()
        GraphQL.newGraphQL(SchemaGenerator().makeExecutableSchema(SchemaParser().parse(schema.toFile()), wiring)).build()
    }

    init {
        http.executor = Executors.newFixedThreadPool(4)
        http.createContext("/") { exchange -> exchange.use { serve(it) } }
        http.start()
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            exchange.requestMethod == "POST" && path == "/graphql" -> {
                val request = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                val answer = synchronized(data) {
                    val input = ExecutionInput.newExecutionInput()
                        .query((request["query"] as JsonPrimitive).content)
                        .variables(fromJson(request["variables"] ?: JsonObject(emptyMap())) as Map<String, Any?>)
                        .graphQLContext(mapOf(AUTHORIZED to data.authorized(token)))
                        .build()
                    graphQl.execute(input).toSpecification()
                }
                respond(exchange, 200, "application/json", toJson(answer).toString().toByteArray())
            }
            exchange.requestMethod == "GET" && update != null && path == "/update.json" -> {
                val feed = buildJsonObject {
                    put("versionCode", update.versionCode)
                    put("versionName", update.versionName)
                    put("apkUrl", update.apk.fileName.toString())
                }
                respond(exchange, 200, "application/json", feed.toString().toByteArray())
            }
            exchange.requestMethod == "GET" && update != null && path == "/${update.apk.fileName}" ->
                respond(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(update.apk))
            else -> respond(exchange, 404, "text/plain", "Not found".toByteArray())
        }
    }

    private fun respond(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() {
        http.stop(0)
        (http.executor as java.util.concurrent.ExecutorService).shutdownNow()
    }

    private companion object {
        const val AUTHORIZED = "authorized"

        /** Mutations take their fields in one `input` argument. */
        @Suppress("UNCHECKED_CAST")
        fun input(op: (Args) -> Any?): (Args) -> Any? = { op(it["input"] as Args) }

        fun toJson(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to toJson(it.value) })
            is List<*> -> JsonArray(v.map(::toJson))
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }

        fun fromJson(e: JsonElement): Any? = when (e) {
            is JsonNull -> null
            is JsonObject -> e.mapValues { fromJson(it.value) }
            is JsonArray -> e.map(::fromJson)
            is JsonPrimitive -> if (e.isString) e.content else e.booleanOrNull ?: e.longOrNull ?: e.content.toDouble()
        }
    }
}

/** Starts the stand-in alone: `[port] [apk versionCode versionName]`. */
fun main(args: Array<String>) {
    val update = if (args.size >= 4) UpdateFile(Path.of(args[1]), args[2].toLong(), args[3]) else null
    val server = StubServer(port = args.getOrNull(0)?.toInt() ?: 8080, update = update)
    println("Stand-in server for FitnessDroid listening: ${server.apiUrl}")
}

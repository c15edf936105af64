// Stand-in for the app's server (http://203.0.113.10:9555/ in the first commit, now
// EvnezaConfig.serverUrl), which can't be had here: the JDK's own HTTP server serving every
// endpoint the app calls (network/GameApi.kt, subscription/SubscriptionManager.kt,
// emulator/CloudSaveManager.kt), over the catalogue in catalogue.json beside it and what it is
// sent. Like a billing service, it makes nobody subscribed: only setSubscribed, called by a test
// in-process, does. Start it alone: see the README.
package com.evneza.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StubServer(
    port: Int = 0,
    dataFile: File = File(System.getProperty("evneza.stub.data", "stubs/server/catalogue.json"))
) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}/"

    private val gson = Gson()
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val games = data.getAsJsonArray("games").map { it.asJsonObject }
    private val roms = games.associate { it.str("_id") to RomFiles.make(it.str("console"), it.str("title"), it.str("romFileName")) }

    private class Heartbeat(val gameId: String?, val gameTitle: String?, val console: String?, val seenAt: Long)
    private class Save(val info: JsonObject, val bytes: ByteArray)

    private val reviews = ConcurrentHashMap<String, MutableList<JsonObject>>()
    private val presence = ConcurrentHashMap<String, Heartbeat>()
    private val saves = ConcurrentHashMap<String, Save>()
    private val subscribedUntil = ConcurrentHashMap<String, Long>()
    val requests = CopyOnWriteArrayList<JsonObject>()
    val reports = CopyOnWriteArrayList<JsonObject>()
    val subscribeRequests = CopyOnWriteArrayList<JsonObject>()
    /** Each ROM request as "file" or "file bytes=N-" (its Range). */
    val romRequests = CopyOnWriteArrayList<String>()
    /** What api/app-update answers; a test may require a newer app with its own. */
    @Volatile var appUpdate: JsonElement = data.get("appUpdate")
    /** A test's own setting: the pause after each 4 KB of a ROM sent, so a download can be caught running. */
    @Volatile var romPieceDelayMs = 0L

    fun start(): StubServer = apply {
        http.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                runCatching { error(ex, 500, e.toString()) }
            } finally {
                ex.close()
            }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    /** The only way anyone becomes subscribed: a test's own in-process call. */
    fun setSubscribed(userId: String, days: Int = 30) {
        subscribedUntil[userId] = System.currentTimeMillis() + days * DAY_MS
    }

    private fun isSubscribed(userId: String) = (subscribedUntil[userId] ?: 0L) > System.currentTimeMillis()

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val q = query(ex)
        val m = ex.requestMethod
        fun at(vararg p: String) = path.size == p.size && p.indices.all { p[it] == "*" || p[it] == path[it] }
        when {
            m == "GET" && at("api", "games") -> send(ex, 200, listGames(q))
            m == "GET" && at("api", "games", "consoles", "list") -> send(ex, 200, games.map { it.str("console") }.distinct())
            at("api", "games", "*", "reviews") -> gameReviews(ex, path[2])
            m == "GET" && at("api", "app-update") -> send(ex, 200, appUpdate)
            m == "POST" && at("api", "presence", "heartbeat") -> heartbeat(ex)
            m == "POST" && at("api", "presence", "leave") -> leave(ex)
            m == "GET" && at("api", "presence", "stats") -> send(ex, 200, stats(q["gameId"]))
            m == "GET" && at("api", "presence", "game", "*") -> send(ex, 200, gamePresence(path[3]))
            m == "POST" && at("api", "requests") -> gameRequest(ex)
            m == "POST" && at("api", "reports") -> report(ex)
            m == "GET" && at("api", "popups", "active") -> activePopup(ex, q["screen"].orEmpty())
            m == "GET" && at("api", "notifications", "sync") -> send(ex, 200, mapOf(
                "success" to true, "notifications" to data.get("notifications"), "serverTime" to System.currentTimeMillis()))
            m == "GET" && at("api", "subscriptions", "status", "*") -> send(ex, 200, status(path[3]))
            m == "POST" && at("api", "subscriptions", "subscribe") -> subscribe(ex)
            m == "POST" && at("api", "saves", "upload") -> uploadSave(ex)
            m == "GET" && at("api", "saves", "user", "*") -> send(ex, 200, saves.values.map { it.info }
                .filter { it.str("userId") == path[3] }.sortedByDescending { it.str("timestamp") }
                .map { JsonObject().apply { it.entrySet().filter { e -> e.key != "userId" }.forEach { e -> add(e.key, e.value) } } })
            m == "GET" && at("api", "saves", "file", "*") -> saves[path[3]]?.let { sendBytes(ex, it.bytes, "application/octet-stream") }
                ?: error(ex, 404, "Save not found")
            m == "DELETE" && at("api", "saves", "*") -> if (saves.remove(path[2]) != null) send(ex, 200, mapOf("success" to true))
                else error(ex, 404, "Save not found")
            m == "GET" && at("roms", "*", "*") -> rom(ex, path[1], path[2])
            m == "GET" && at("covers", "*") -> games.firstOrNull { "${it.str("_id")}.png" == path[1] }
                ?.let { sendBytes(ex, RomFiles.placeholderPng(it.str("console")), "image/png") } ?: error(ex, 404, "No cover")
            else -> error(ex, 404, "No route for $m ${ex.requestURI.path}")
        }
    }

    // ── Catalogue ────────────────────────────────────────────────────────────
    private fun gameJson(g: JsonObject): JsonObject = g.deepCopy().apply {
        val id = str("_id")
        val list = reviews[id].orEmpty()
        addProperty("romFileUrl", "${url}roms/${str("console")}/${str("romFileName")}")
        addProperty("coverImageUrl", "${url}covers/$id.png")
        addProperty("sizeBytes", roms.getValue(id).size)
        addProperty("rating", list.map { it.get("rating").asInt }.average().takeIf { list.isNotEmpty() } ?: 0.0)
        addProperty("ratingCount", list.size)
    }

    private fun listGames(q: Map<String, String>): List<JsonObject> {
        val console = q["console"].orEmpty().trim()
        val search = q["search"].orEmpty().trim()
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val limit = (q["limit"]?.toIntOrNull() ?: 100).coerceAtLeast(1)
        return games.filter { console.isEmpty() || it.str("console").equals(console, ignoreCase = true) }
            .filter { search.isEmpty() || it.str("title").contains(search, ignoreCase = true) }
            .drop((page - 1) * limit).take(limit).map(::gameJson)
    }

    private fun gameReviews(ex: HttpExchange, gameId: String) {
        if (games.none { it.str("_id") == gameId }) return error(ex, 404, "Game not found")
        val list = reviews.computeIfAbsent(gameId) { CopyOnWriteArrayList() }
        if (ex.requestMethod == "POST") {
            val r = body(ex)
            val rating = r.get("rating")?.asInt ?: 0
            if (rating !in 1..5 || r.str("userId").isBlank()) return error(ex, 400, "A signed-in user and a rating of 1 to 5 are required")
            // One review per user and game: a new one replaces the user's earlier review.
            list.removeIf { it.str("userId") == r.str("userId") }
            list.add(r.apply {
                addProperty("_id", UUID.randomUUID().toString())
                addProperty("gameId", gameId)
                addProperty("createdAt", iso(System.currentTimeMillis()))
            })
        } else if (ex.requestMethod != "GET") return error(ex, 405, "Method not allowed")
        send(ex, 200, mapOf("reviews" to list.sortedByDescending { it.str("createdAt") },
            "averageRating" to (list.map { it.get("rating").asInt }.average().takeIf { list.isNotEmpty() } ?: 0.0),
            "ratingCount" to list.size))
    }

    private fun rom(ex: HttpExchange, console: String, file: String) {
        val game = games.firstOrNull { it.str("console") == console && it.str("romFileName") == file }
            ?: return error(ex, 404, "ROM not found")
        val bytes = roms.getValue(game.str("_id"))
        romRequests.add(listOfNotNull(file, ex.requestHeaders.getFirst("Range")).joinToString(" "))
        val start = ex.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d+)-").find(it) }?.groupValues?.get(1)?.toLong()
            ?: return sendBytes(ex, bytes, "application/octet-stream", pieceDelayMs = romPieceDelayMs)
        if (start >= bytes.size) {
            ex.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            return error(ex, 416, "Range not satisfiable")
        }
        ex.responseHeaders.add("Content-Range", "bytes $start-${bytes.size - 1}/${bytes.size}")
        sendBytes(ex, bytes.copyOfRange(start.toInt(), bytes.size), "application/octet-stream", 206, romPieceDelayMs)
    }

    private fun gameRequest(ex: HttpExchange) {
        val r = body(ex)
        if (r.str("title").isBlank() || r.str("console").isBlank()) return error(ex, 400, "Title and console are required")
        r.addProperty("_id", UUID.randomUUID().toString())
        r.addProperty("status", "pending")
        r.addProperty("createdAt", iso(System.currentTimeMillis()))
        requests.add(r)
        send(ex, 201, mapOf("_id" to r.str("_id"), "title" to r.str("title"), "console" to r.str("console"),
            "status" to "pending", "message" to "Request received"))
    }

    private fun report(ex: HttpExchange) {
        val r = body(ex)
        if (r.str("gameTitle").isBlank() || r.str("reason").isBlank()) return error(ex, 400, "Game title and reason are required")
        r.addProperty("_id", UUID.randomUUID().toString())
        r.addProperty("status", "pending")
        reports.add(r)
        send(ex, 201, mapOf("success" to true, "message" to "Report received"))
    }

    private fun activePopup(ex: HttpExchange, screen: String) {
        val popup = data.getAsJsonArray("popups").map { it.asJsonObject }.firstOrNull { p ->
            p.str("targetScreens").split(",").map { it.trim().uppercase() }.let { "ALL" in it || screen.trim().uppercase() in it }
        }
        send(ex, 200, mapOf("success" to true, "hasActivePopup" to (popup != null), "popup" to popup))
    }

    // ── Presence: counts come from the heartbeats seen in the last minute ────
    private fun heartbeat(ex: HttpExchange) {
        val b = body(ex)
        val id = b.str("deviceId").ifBlank { return error(ex, 400, "deviceId is required") }
        val hb = Heartbeat(b.opt("gameId"), b.opt("gameTitle"), b.opt("console"), System.currentTimeMillis())
        presence[id] = hb
        send(ex, 200, stats(hb.gameId ?: hb.gameTitle))
    }

    private fun leave(ex: HttpExchange) {
        val b = body(ex)
        val id = b.str("deviceId")
        if (b.get("clearGameOnly")?.asBoolean == true) presence[id] = Heartbeat(null, null, null, System.currentTimeMillis())
        else presence.remove(id)
        send(ex, 200, stats(null))
    }

    private fun live(): List<Heartbeat> {
        val since = System.currentTimeMillis() - ONLINE_WINDOW_MS
        presence.entries.removeIf { it.value.seenAt < since }
        return presence.values.toList()
    }

    private fun playing(game: String?) = live().count { game != null && (it.gameId == game || it.gameTitle == game) }

    private fun stats(game: String?): Map<String, Any> {
        val live = live()
        val byConsole = live.filter { it.gameId != null || it.gameTitle != null }.groupingBy {
            when (it.console?.lowercase()) { "jar", "j2me", "nokia", "extra_jar" -> "jar"; else -> it.console?.lowercase() }
        }.eachCount()
        return mapOf("onlineCount" to live.size, "playingTotal" to byConsole.values.sum(), "gamePlayingCount" to playing(game),
            "consoleStats" to listOf("gba", "snes", "nes", "jar", "ps2").associateWith { byConsole[it] ?: 0 },
            "timestamp" to System.currentTimeMillis())
    }

    private fun gamePresence(game: String): Map<String, Any> {
        val live = live()
        return mapOf("gameIdentifier" to game, "playingCount" to playing(game), "totalOnline" to live.size,
            "totalPlaying" to live.count { it.gameId != null || it.gameTitle != null })
    }

    // ── Subscriptions ────────────────────────────────────────────────────────
    private fun status(userId: String): Map<String, Any> {
        val until = subscribedUntil[userId] ?: 0L
        if (!isSubscribed(userId)) return mapOf("success" to true, "isSubscribed" to false, "daysRemaining" to 0, "planName" to "Evneza Free")
        return mapOf("success" to true, "isSubscribed" to true, "planName" to "Evneza Cloud Pass",
            "daysRemaining" to ((until - System.currentTimeMillis()) / DAY_MS).toInt(), "expiryDate" to iso(until))
    }

    private fun subscribe(ex: HttpExchange) {
        // Recorded, never granted: no purchase can be verified here.
        subscribeRequests.add(body(ex))
        send(ex, 200, mapOf("success" to false, "message" to "Payment could not be verified"))
    }

    // ── Cloud saves ──────────────────────────────────────────────────────────
    private fun uploadSave(ex: HttpExchange) {
        val parts = Multipart.parse(ex)
        val userId = parts["userId"]?.text().orEmpty()
        val file = parts["file"]?.bytes
        if (userId.isBlank() || file == null || file.isEmpty()) return error(ex, 400, "userId and a non-empty file are required")
        if (!isSubscribed(userId)) return error(ex, 403, "Evneza Cloud Pass subscription required")
        val f = { k: String -> parts[k]?.text().orEmpty() }
        val slot = f("slot").toIntOrNull() ?: 0
        // A save replaces the user's earlier one for the same game, type and slot.
        saves.values.removeIf { s -> s.info.let { it.str("userId") == userId && it.str("gameTitle") == f("gameTitle") &&
            it.str("console") == f("console") && it.str("saveType") == f("saveType") && it.get("slot").asInt == slot } }
        val id = UUID.randomUUID().toString()
        val gameId = games.firstOrNull { it.str("title") == f("gameTitle") || File(it.str("romFileName")).nameWithoutExtension == f("gameTitle") }
        val info = JsonObject().apply {
            addProperty("id", id); addProperty("userId", userId); addProperty("gameId", gameId?.str("_id") ?: "")
            addProperty("gameTitle", f("gameTitle")); addProperty("console", f("console"))
            addProperty("saveType", f("saveType").ifBlank { "manual" }); addProperty("slot", slot)
            addProperty("downloadUrl", "${url}api/saves/file/$id"); addProperty("timestamp", iso(System.currentTimeMillis()))
            addProperty("sizeBytes", file.size)
        }
        saves[id] = Save(info, file)
        send(ex, 201, mapOf("success" to true, "message" to "Cloud Save uploaded successfully!", "save" to info))
    }

    // ── Plumbing ─────────────────────────────────────────────────────────────
    private fun query(ex: HttpExchange): Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun body(ex: HttpExchange): JsonObject =
        runCatching { JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject }.getOrDefault(JsonObject())

    private fun send(ex: HttpExchange, code: Int, body: Any?) =
        sendBytes(ex, gson.toJson(body).toByteArray(), "application/json; charset=utf-8", code)

    private fun error(ex: HttpExchange, code: Int, message: String) = send(ex, code, mapOf("success" to false, "error" to message, "message" to message))

    private fun sendBytes(ex: HttpExchange, bytes: ByteArray, type: String, code: Int = 200, pieceDelayMs: Long = 0) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        for (at in bytes.indices step 4096) {
            ex.responseBody.write(bytes, at, minOf(4096, bytes.size - at))
            if (pieceDelayMs > 0) ex.responseBody.flush().also { Thread.sleep(pieceDelayMs) }
        }
    }

    private companion object {
        const val DAY_MS = 24L * 60 * 60 * 1000
        const val ONLINE_WINDOW_MS = 60_000L
        val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
        fun iso(ms: Long): String = ISO.format(Instant.ofEpochMilli(ms))
        fun JsonObject.str(k: String): String = get(k)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
        fun JsonObject.opt(k: String): String? = str(k).ifBlank { null }
    }
}

/** Runs the stand-in alone: `StubServerKt [port]` (default 9555), until the process is stopped. */
fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 9555).start()
    println("Evneza server stand-in at ${server.url}")
    Thread.currentThread().join()
}

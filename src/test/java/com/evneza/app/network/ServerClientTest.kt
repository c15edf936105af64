/*
 * Exercises RetrofitClient.api and PresenceManager against TestServer, which setUp starts before
 * EvnezaConfig.init. The tests cover catalogue filtering and paging, reviews and the rating they
 * produce, game requests and reports kept by the server, and presence counts driven by heartbeats,
 * using runBlocking for the suspend calls.
 */
package com.evneza.app.network

import com.evneza.app.TestServer
import com.evneza.app.awaitUntil
import com.evneza.app.config.EvnezaConfig
import com.evneza.app.models.GameReportPayload
import com.evneza.app.models.GameRequestPayload
import com.evneza.app.models.ReviewPayload
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServerClientTest {
    /**
     * A getter, so each use reads RetrofitClient.api at that moment, after setUp has run.
     */
    private val api get() = RetrofitClient.api

    @Before
    fun setUp() {
        TestServer.start()
        EvnezaConfig.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun catalogueByConsoleSearchAndPage() = runBlocking {
        assertEquals(listOf("Pixel Quest", "Tiny Tank"), api.getGames(console = "nes").map { it.title })
        // "STAR" finds "Star Racer", so the search ignores case.
        assertEquals(listOf("Star Racer"), api.getGames(search = "STAR").map { it.title })
        // With a limit of 1, page 2 holds the second NES game, so pages count from 1.
        assertEquals(listOf("Tiny Tank"), api.getGames(console = "nes", page = 2, limit = 1).map { it.title })
        assertEquals(setOf("nes", "snes", "gba", "ps2", "jar", "smd"), api.getConsoles().toSet())
        val game = api.getGames(console = "ps2").single()
        assertEquals("${EvnezaConfig.serverUrl}roms/ps2/street_drift.iso", game.romFileUrl)
        assertTrue(game.sizeBytes > 0)
    }

    @Test
    fun reviewsAreKeptAndRateTheGame() = runBlocking {
        // The rating count is read first, because reviews from other runs on the same server may
        // already exist.
        val before = api.getGameReviews("g-gba-1").ratingCount
        api.submitReview("g-gba-1", ReviewPayload("u-review-1", "Ann", "ann@example.com", 4, "Fun"))
        val reviews = api.submitReview("g-gba-1", ReviewPayload("u-review-2", "Bob", "bob@example.com", 2, "Hard"))
        assertTrue(api.getGameReviews("g-gba-1").reviews.map { it.comment }.containsAll(listOf("Fun", "Hard")))
        // The reply's average must match the mean of the ratings it lists; if only the two new
        // reviews were present, that would be (4 + 2) / 2 = 3.0.
        assertEquals(reviews.reviews.map { it.rating }.average(), reviews.averageRating, 1e-9)
        assertEquals(before + 2, api.getGames(console = "gba").single().ratingCount)
    }

    @Test
    fun requestsAndReportsAreKept() = runBlocking {
        val answer = api.submitGameRequest(GameRequestPayload("Moon Base", "snes", "u-1", notes = "Please"))
        assertEquals("pending", answer.status)
        api.submitGameReport(GameReportPayload("g-nes-2", "Tiny Tank", "nes", reason = "Crash"))
        // The requests and reports the server recorded are read from the object TestServer.start()
        // returns.
        assertTrue(TestServer.start().requests.any { it.get("title").asString == "Moon Base" })
        assertTrue(TestServer.start().reports.any { it.get("reason").asString == "Crash" })
    }

    @Test
    fun presenceCountsComeFromHeartbeats() {
        PresenceManager.getDeviceId(RuntimeEnvironment.getApplication())
        PresenceManager.setCurrentGame("g-snes-1", "Star Racer", "snes")
        awaitUntil { PresenceManager.snesPlaying.intValue == 1 }
        assertEquals(1, runBlocking { PresenceManager.getGamePresenceCount("Star Racer") })
        PresenceManager.clearCurrentGame()
        awaitUntil { runBlocking { PresenceManager.getGamePresenceCount("g-snes-1") } == 0 }
        // Asks for fresh stats, then waits for the SNES counter to drop back to 0.
        PresenceManager.refreshStatsNow()
        awaitUntil { PresenceManager.snesPlaying.intValue == 0 }
    }
}

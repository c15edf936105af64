/*
 * These Robolectric tests drive GameDetailActivity through the Phone helper against TestServer and
 * check reviews, the playing-now count, reports, the download flow and the update blocker. Each
 * test fetches a real catalogue entry by id through the Retrofit api and opens the detail screen
 * with it as the "GAME" extra. It then checks both what the screen shows and what the server
 * recorded, such as reviews, reports and the names and ranges of ROM requests. Download tests slow
 * the ROM stream with romPieceDelayMs so the download is still running when they pause, cancel,
 * tap or recreate. tearDown resets that delay and deletes gamesOnDisk so no test sees another
 * test's files.
 */
package com.evneza.app.ui

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.evneza.app.TestServer
import com.evneza.app.auth.AuthManager
import com.evneza.app.downloader.DownloadStatus
import com.evneza.app.downloader.DownloadTask
import com.evneza.app.downloader.EvnezaDownloadEngine
import com.evneza.app.downloader.GameDownloadTracker
import com.evneza.app.emulator.EmulatorActivity
import com.evneza.app.emulator.NativeEmulatorActivity
import com.evneza.app.models.Game
import com.evneza.app.models.PresenceHeartbeatPayload
import com.evneza.app.models.ReviewPayload
import com.evneza.app.network.RetrofitClient
import com.evneza.app.startWorkManager
import com.evneza.app.update.AppUpdateManager
import com.evneza.app.testing.Phone
import com.google.gson.JsonParser
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GameDetailActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so TestServer.start() runs once per test, before
     * setUp.
     */
    private val server = TestServer.start()
    /**
     * A getter, so each use reads RetrofitClient.api afresh instead of keeping the instance seen
     * when the test object was built.
     */
    private val api get() = RetrofitClient.api

    @Before
    fun setUp() {
        // This runs before each test, ahead of any screen opening.
        startWorkManager(app)
    }

    @After
    fun tearDown() {
        Phone.closeAll()
        AuthManager.auth.signOut()
        // The delay lives on the server object, so it is cleared here to keep a slow stream from
        // carrying into the next test.
        server.romPieceDelayMs = 0
        // Downloads land under gamesOnDisk, and the app remembers where it found a game, so the
        // folder is emptied after every test.
        gamesOnDisk.deleteRecursively()
    }

    /**
     * This loads the whole catalogue and takes the entry with this _id. It throws
     * NoSuchElementException if the server has no such game.
     */
    private fun game(id: String): Game = runBlocking { api.getGames() }.first { it._id == id }

    /**
     * The Game goes in as a Serializable "GAME" extra, the same way the list screen sends it.
     */
    private fun open(game: Game): Phone =
        Phone.start(GameDetailActivity::class.java, Intent(app, GameDetailActivity::class.java).putExtra("GAME", game))

    /**
     * This is where a finished download is expected: <gamesOnDisk>/<console>/<romFileName>. Launch
     * intents are checked against this path.
     */
    private fun romFile(game: Game) =
        File(gamesOnDisk, "${game.console}/${game.romFileName}")

    /**
     * Returns the most recently posted notification, or null when none is posted.
     */
    private fun notification(): Notification? =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.lastOrNull()

    private fun Phone.tapNotification(action: String): Phone {
        // The action only appears once the download service has posted its notification, so this
        // waits for a button with that exact title.
        until(what = "notification action $action") { notification()?.actions?.any { it.title == action } == true }
        // The non-null assertion holds because the wait above has just seen the action. Sending
        // its PendingIntent is the same as the user tapping the button.
        notification()!!.actions.first { it.title == action }.actionIntent.send()
        // Idling lets the main looper run the work the action triggered before the caller inspects
        // the screen.
        return also { idle() }
    }

    @Test
    fun showsTheGamesReviewsAndHowManyPlayItNow() {
        val game = game("g-ps2-1")
        runBlocking {
            // A review and a heartbeat from another device are posted straight to the server
            // before the screen opens.
            api.submitReview(game._id, ReviewPayload("u-detail-1", "Rita", "rita@example.com", 3, "Good night racing"))
            api.submitPresenceHeartbeat(PresenceHeartbeatPayload(deviceId = "detail-other-phone", gameId = game._id, gameTitle = game.title, console = game.console))
        }
        // The expected count is read from the server after the heartbeat, so the screen text "<n>
        // playing now" is matched against the server's own number.
        val playing = runBlocking { api.getGamePresence(game._id).playingCount }
        val phone = open(game).waitFor("Good night racing").waitFor("$playing playing now")
        // At least one player proves that the heartbeat from the other device was counted.
        assertTrue(playing >= 1)
        // The subtitle joins console, year and formatted size with bullets.
        assertTrue(phone.texts().containsAll(listOf("Street Drift", "Rita", "PS2 • 2004 • 64.0 KB")))
    }

    @Test
    fun signedInReviewAndAReportReachTheServer() {
        val game = game("g-jar-1")
        // A guest sees a sign-in prompt in place of the review form.
        val phone = open(game).waitFor("Sign in to write a review")
        phone.tap("Sign In").signInAs("Jane Doe", "jane@example.com").waitFor("Post Review")
        phone.tap("Rate 4").type("Write your review or comment...", "Tiny but fun").tap("Post Review").waitFor("Tiny but fun")
        // Among the reviews the server returns for the game, this picks the one by the signed-in
        // user, uid-jane.
        val review = runBlocking { api.getGameReviews(game._id) }.reviews.first { it.userId == "uid-jane" }
        assertEquals(listOf(4, "Tiny but fun", "Jane Doe"), listOf(review.rating, review.comment, review.username))

        phone.tap("Report Game / Broken Issue").tap("Black screen or crash")
            .type("e.g. Black screen on launch, freezes on level 2, buttons unmapped...", "Stays black after the logo")
            .tap("Send Report").until(what = "report sent") { "Report a problem" !in phone.texts() }
        val report = server.reports.last()
        // Each field of the recorded report JSON is read as a string, in the same order as the
        // expected list.
        assertEquals(listOf(game._id, "Black screen or crash", "Stays black after the logo", "jane@example.com", "uid-jane"),
            listOf("gameId", "reason", "description", "userEmail", "userId").map { report.get(it).asString })
    }

    @Test
    fun downloadFetchesTheFileOnceAndLaunchesTheGame() {
        val game = game("g-nes-2")
        // At 300 ms per piece, the download is still running when the progress label is tapped.
        server.romPieceDelayMs = 300
        val phone = open(game).tap("Download")
        phone.until(what = "download running") { phone.texts().any { it.startsWith("Downloading… ") } }
        // Tapping the progress label while the download runs only shows a toast. It does not start
        // a second fetch.
        phone.tap(phone.texts().first { it.startsWith("Downloading… ") })
        assertEquals("Download is already in progress...", ShadowToast.getTextOfLatestToast())

        phone.until(what = "the game to start") { phone.activity is NativeEmulatorActivity }
        assertEquals(romFile(game).path, phone.activity.intent.getStringExtra("ROM_PATH"))
        assertEquals(listOf(game._id, game.title, "nes"), listOf("GAME_ID", "GAME_TITLE", "CONSOLE").map { phone.activity.intent.getStringExtra(it) })
        // There must be exactly one request for this ROM, so the extra tap caused no second
        // download.
        assertEquals(listOf(game.romFileName), server.romRequests.filter { it.startsWith(game.romFileName) })
        // The saved file must match a fresh fetch of the same URL byte for byte.
        assertArrayEquals(URL(game.romFileUrl).readBytes(), romFile(game).readBytes())
    }

    @Test
    fun downloadStillLaunchesTheGameWhenTheScreenWasRecreatedMeanwhile() {
        val game = game("g-nes-1")
        server.romPieceDelayMs = 300
        val phone = open(game).tap("Download")
        phone.until(what = "download running") { phone.texts().any { it.startsWith("Downloading… ") } }
        // The activity is recreated mid-download. The new instance must still receive the launch
        // when the file completes.
        phone.activity.recreate()
        phone.until(what = "the game to start") { phone.activity is NativeEmulatorActivity }
        assertEquals(romFile(game).path, phone.activity.intent.getStringExtra("ROM_PATH"))
    }

    @Test
    fun pauseThenResumeFromTheNotificationCompletesTheFile() {
        val game = game("g-smd-1")
        server.romPieceDelayMs = 200
        // The download is paused from its notification almost as soon as it starts.
        val phone = open(game).tap("Download").tapNotification("Pause")
        val part = File(romFile(game).path + ".part")
        // After the pause, the notification offers Resume in place of Pause.
        phone.until(what = "paused") { notification()?.actions?.any { it.title == "Resume" } == true }
        // Bytes already written stay in the .part file. Their count sets the range the resume must
        // ask for.
        val kept = part.length()
        assertTrue(kept > 0)
        // A paused download is not counted as downloading, and the screen returns to its Download
        // button.
        assertFalse(GameDownloadTracker.isDownloading(game.console, game.romFileName))
        assertTrue("Download" in phone.texts())

        // A game for this console opens in EmulatorActivity, not NativeEmulatorActivity.
        phone.tapNotification("Resume").until(what = "the game to start") { phone.activity is EmulatorActivity }
        // Resume asks only for what is missing. If 4096 bytes were kept, the last request is
        // "<name> bytes=4096-".
        assertEquals("${game.romFileName} bytes=$kept-", server.romRequests.last())
        assertArrayEquals(URL(game.romFileUrl).readBytes(), romFile(game).readBytes())
        // Once complete, the .part file is gone and only the final file remains.
        assertFalse(part.exists())
    }

    @Test
    fun cancelFromTheNotificationRemovesThePartFile() {
        val game = game("g-snes-1")
        server.romPieceDelayMs = 200
        val phone = open(game).tap("Download").tapNotification("Cancel")
        val part = File(romFile(game).path + ".part")
        // Cancel must both restore the Download button and delete the partial file.
        phone.until(what = "cancelled") { "Download" in phone.texts() && !part.exists() }
        // An extra 2 s of idling shows that no late write brings back the .part file or creates
        // the final file.
        phone.idle(2000)
        assertFalse(part.exists() || romFile(game).exists())
        // Cancelling also removes the download notification.
        assertTrue(notification() == null)
    }

    @Test
    fun alreadyDownloadedGamePlaysAtOnce() {
        val game = game("g-gba-1")
        // A 1024-byte file is put where a download would land, so the screen offers Play at once.
        romFile(game).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(1024) { it.toByte() })
        // Play launches the emulator directly, with no download and no network request.
        val phone = open(game).tap("Play")
        assertTrue(phone.activity is NativeEmulatorActivity)
        assertEquals(romFile(game).path, phone.activity.intent.getStringExtra("ROM_PATH"))
        assertTrue(server.romRequests.none { it.startsWith(game.romFileName) })
        // The tracker does not report a file named pocket_knight_2.gba as downloaded.
        assertFalse(GameDownloadTracker.isDownloaded(game.console, "pocket_knight_2.gba"))
    }

    @Test
    fun aDownloadIsFoundByItsOwnNameAndListedOnce() {
        val game = game("g-nes-1")
        server.romPieceDelayMs = 300
        // This calls the engine directly with a name containing spaces and parentheses.
        EvnezaDownloadEngine.startOrResumeDownload(app, game.romFileUrl, "Pixel Quest (USA).nes", game.console)
        try {
            // Looking up only the tail of the name finds no task, so tasks are matched by their
            // whole file name.
            assertEquals(null, EvnezaDownloadEngine.getTaskStatus(game.console, "Quest (USA).nes"))
            // The running task is listed exactly once under its full name.
            assertEquals(1, EvnezaDownloadEngine.getActiveOrPausedTasks().count { it.fileName == "Pixel Quest (USA).nes" })
        } finally {
            // The running download is cancelled, even if an assertion fails, so it does not run on
            // into later tests.
            EvnezaDownloadEngine.cancelDownload(game.console, "Pixel Quest (USA).nes")
        }
    }

    @Test
    fun aDownloadThatCannotBeWrittenOrPutInPlaceFailsAndFreesItsConnection() {
        val game = game("g-nes-1")
        // This is the connection pool of the engine's HTTP client, checked after the failures.
        val pool = EvnezaDownloadEngine.httpClient.connectionPool
        // Builds a task already in DOWNLOADING state, runs executeDownload to the end with the
        // given part and target files, and returns the status it ends in.
        fun run(part: File, target: File) = DownloadTask(1L, game.romFileUrl, game.console, game.romFileName, "nes", game.romFileName,
            DownloadStatus.DOWNLOADING).also { runBlocking { EvnezaDownloadEngine.executeDownload(app, it, game.romFileUrl, part, target) } }.status
        // A folder already holds the game's file name.
        val target = romFile(game).apply { mkdirs(); File(this, "notes.txt").writeText("x") }
        // The .part file beside the folder can be written, but the finished file cannot be put in
        // place of a directory, so the task ends in ERROR.
        assertEquals(DownloadStatus.ERROR, run(File("${target.path}.part"), target))
        // Here the .part file's folder does not exist, so nothing can be written and the task ends
        // in ERROR.
        assertEquals(DownloadStatus.ERROR, run(File(target.parentFile, "missing/${game.romFileName}.part"), target))
        // Every pooled connection is idle, so neither failed download kept one in use.
        assertEquals(pool.idleConnectionCount(), pool.connectionCount())
    }

    @Test
    fun updateBlockerShowsWhenTheServerRequiresANewerApp() {
        // The minimum version code of 2 is above the installed 1, so the blocker must show.
        val config = """{"isActive": true, "minRequiredVersionCode": 2, "targetVersionName": "2.0", "title": "Update Required!",
            "message": "This version is no longer supported.", "playStoreUrl": "https://play.example/evneza"}"""
        server.appUpdate = JsonParser.parseString(config)
        try {
            // The blocker shows the message, a blank line and "Required version: " followed by
            // targetVersionName.
            val phone = open(game("g-nes-1")).waitFor("This version is no longer supported.\n\nRequired version: 2.0")
            phone.tap("Update on Play Store")
            // The button starts an activity whose data is the configured playStoreUrl.
            assertEquals(Uri.parse("https://play.example/evneza"), shadowOf(phone.activity).nextStartedActivity.data)
        } finally {
            // The inactive config is restored even on failure, so later tests open screens without
            // the blocker.
            server.appUpdate = JsonParser.parseString("""{"isActive": false}""")
        }
    }

    @Test
    fun updateBlockerClearsWhenTheAppMeetsTheMinimum() {
        val text = "This version is no longer supported."
        server.appUpdate = JsonParser.parseString("""{"isActive": true, "minRequiredVersionCode": 2, "message": "$text"}""")
        try {
            val phone = open(game("g-nes-1")).waitFor(text)
            // The minimum drops to the installed version code while the blocker is still showing.
            server.appUpdate = JsonParser.parseString("""{"isActive": true, "minRequiredVersionCode": 1, "message": "$text"}""")
            AppUpdateManager.checkForUpdate(app) // the installed version code is 1
            // A fresh check clears the blocker on the open screen without reopening it.
            phone.until(what = "the blocker to clear") { text !in phone.texts() }
        } finally {
            server.appUpdate = JsonParser.parseString("""{"isActive": false}""")
        }
    }
}

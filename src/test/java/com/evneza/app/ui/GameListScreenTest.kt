/*
 * These tests start MainActivity and check the game list: filtering by console and by search, a
 * retry after a failed load, opening a game's detail screen, and the game request form. Guests get
 * a sign-in notice instead of the form. A signed-in user's request is read back from TestServer's
 * recorded requests and checked field by field, including an attached screenshot. The tests run
 * with native graphics on a fixed screen size.
 */
package com.evneza.app.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.evneza.app.MainActivity
import com.evneza.app.TestServer
import com.evneza.app.auth.AuthManager
import com.evneza.app.awaitUntil
import com.evneza.app.config.EvnezaConfig
import com.evneza.app.models.Game
import com.evneza.app.startWorkManager
import com.evneza.app.testing.Phone
import com.google.gson.JsonObject
import java.io.File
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class GameListScreenTest {
    @Before
    fun setUp() {
        // The server is started before each test. aFailedLoadOffersRetry calls this again after
        // pointing the app at a dead address.
        TestServer.start()
        startWorkManager(RuntimeEnvironment.getApplication())
    }

    @After
    fun closeAndSignOut() {
        Phone.closeAll()
        // Signing out keeps the signed-in user of one test out of the next.
        AuthManager.auth.signOut()
    }

    private fun start(): Phone = Phone.start(MainActivity::class.java)

    /**
     * Waiting for "NES" ensures the list has loaded before the menu is opened. The form is ready
     * once its title field shows.
     */
    private fun requestForm(): Phone =
        start().tap("Sign in with Google").signInAs("Jane Doe", "jane@example.com")
            .waitFor("NES").tap("Open Menu").tap("Request a Game").waitFor("Game Title *")

    private fun sentRequest(title: String): JsonObject {
        // Submitting is asynchronous, so this waits until the server has recorded a request with
        // this title.
        awaitUntil { TestServer.start().requests.any { it.get("title").asString == title } }
        // single() fails if the same title was sent more than once.
        return TestServer.start().requests.single { it.get("title").asString == title }
    }

    /**
     * Only these titles are compared, so chips, headers and other labels on screen are ignored.
     */
    private val catalogue = setOf("Pixel Quest", "Tiny Tank", "Star Racer", "Pocket Knight", "Street Drift", "Snake Classic", "Blue Comet")

    private fun Phone.showsOnly(vararg titles: String) =
        awaitUntil { idle(); texts().filter { it in catalogue } == titles.toList() }

    @Test
    fun theListShowsTheServersGamesByConsoleAndBySearch() {
        val phone = start().tap("Play as Guest").waitFor("Pixel Quest")
        assertTrue("Tiny Tank" in phone.texts())
        // The JAR console filter leaves a single game.
        phone.tap("Open Menu").tap("JAR GAMES").showsOnly("Snake Classic")
        // The search keeps the console: no JAR game is called "star".
        phone.tap("Search").type("Search ROMs...", "star").waitFor("No games found")
        // Clearing the search keeps the JAR filter.
        phone.tap("Clear Search").showsOnly("Snake Classic")
        // The search text survives a change of console: with All selected, "star" matches only
        // Star Racer.
        phone.type("Search ROMs...", "star").tap("Open Menu").tap("All").showsOnly("Star Racer")
    }

    @Test
    fun aFailedLoadOffersRetry() {
        // A dead server address makes the first load fail.
        EvnezaConfig.serverUrl = TestServer.deadUrl()
        val phone = start().tap("Play as Guest").waitFor("Could not load games")
        TestServer.start()
        // With the server running again, Retry loads the list.
        phone.tap("Retry").waitFor("Pixel Quest")
    }

    @Test
    fun tappingAGameOpensItsDetailScreen() {
        val phone = start().tap("Play as Guest").waitFor("Pocket Knight").tap("Pocket Knight")
        assertTrue(phone.activity is GameDetailActivity)
        // The detail screen receives the tapped game's Game as its "GAME" extra.
        assertEquals("g-gba-1", (phone.activity.intent.getSerializableExtra("GAME") as Game)._id)
    }

    @Test
    fun guestGetsTheSignInNoticeInsteadOfTheForm() {
        val phone = start().tap("Play as Guest").tap("Open Menu").tap("Request a Game")
        assertTrue("Sign In Required" in phone.texts())
        assertFalse("Game Title *" in phone.texts())
        phone.tap("Got It")
        assertFalse("Sign In Required" in phone.texts())
    }

    @Test
    fun anEmptyTitleIsRefusedAndARequestIsSent() {
        // A title of only spaces is refused, and the form stays open with an error.
        val phone = requestForm().type("Game Title *", "   ").tap("Submit Request")
        assertTrue("Please enter game title" in phone.texts())
        assertTrue("Game Title *" in phone.texts())

        // The title is padded with spaces. The request is still found as "Moon Base", and the SNES
        // chip sets the console to "snes".
        phone.type("Game Title *", " Moon Base ").type("Notes / Version / Region (Optional)", "USA v1.1").tap("SNES").tap("Submit Request")
        val sent = sentRequest("Moon Base")
        assertEquals("snes", sent.get("console").asString)
        assertEquals("uid-jane", sent.get("userId").asString)
        assertEquals("jane@example.com", sent.get("userEmail").asString)
        assertEquals("USA v1.1", sent.get("notes").asString)
        // With nothing attached, the screenshot field is sent as an empty string, not left out.
        assertEquals("", sent.get("screenshotBase64").asString)
        // The form closes once the request is sent.
        awaitUntil { phone.idle(); "Game Title *" !in phone.texts() }
    }

    @Test
    fun aRequestCarriesTheAttachedScreenshot() {
        // A small file with a .png name is fed to the picker; its bytes are compared after the
        // round trip.
        val shot = File.createTempFile("shot", ".png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10, 1, 2, 3)) }
        val phone = requestForm().tap("Attach Screenshot (Optional)")
        // Tapping attach starts a picker for a result, with action GET_CONTENT.
        val picker = shadowOf(phone.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // The picker's result is delivered by hand, carrying the file's Uri.
        shadowOf(phone.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(shot)))
        phone.idle()
        // A Remove button shows that the screenshot was taken.
        assertTrue("Remove" in phone.texts())

        phone.type("Game Title *", "Sky Fort").tap("Submit Request")
        val sent = sentRequest("Sky Fort")
        // Decoded with NO_WRAP, the sent base64 must give back exactly the file's bytes.
        assertArrayEquals(shot.readBytes(), Base64.decode(sent.get("screenshotBase64").asString, Base64.NO_WRAP))
    }
}

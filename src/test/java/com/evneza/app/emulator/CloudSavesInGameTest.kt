/*
 * Drives the PS2 and native emulator screens under Robolectric through the cloud-save actions of
 * their in-game menus, checking both the toasts and the save list the test server then returns.
 * Each test signs in a fresh user with a hand-built token, optionally has the server grant that
 * user a pass, and only then starts a game, because the screen reads the pass status once on its
 * way up. The three Compose states are handed to each menu action, and the action's effect is read
 * back from them. Every started activity is recorded so the teardown ends it before signing out.
 */
package com.evneza.app.emulator

import android.app.Activity
import android.content.Intent
import android.util.Base64
import androidx.compose.runtime.mutableStateOf
import com.evneza.app.TestServer
import com.evneza.app.awaitUntil
import com.evneza.app.endActivities
import com.evneza.app.startActivity
import com.evneza.app.subscription.SubscriptionManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import java.io.File
import java.util.TimeZone
import java.util.UUID
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

// Cloud saves from the in-game menus of both emulators, against the server stand-in. The app's
// view of the Cloud Pass is what the server said when the game started.
@RunWith(RobolectricTestRunner::class)
class CloudSavesInGameTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A new user id for each test keeps the save list empty at the start, since the server lives
     * as long as the JVM and keeps every earlier test's saves.
     */
    private val user = "uid-" + UUID.randomUUID()
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private val menu = mutableStateOf(true)
    private val subscriptionDialog = mutableStateOf(false)
    private val saveExists = mutableStateOf(false)
    /**
     * Read when the test object is built, before signIn changes the default zone, so tearDown can
     * put it back.
     */
    private val zone = TimeZone.getDefault()

    @Before
    fun signIn() {
        // With a zone hours away from UTC, a save time read in the wrong zone would miss the
        // one-minute tolerance checked in the PS2 upload test.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        TestServer.start()
        val claims = JSONObject().put("sub", user).put("email", "player@example.com").toString()
        // Three dot-joined parts, each URL-safe Base64 without line breaks: an empty JSON header,
        // the claims, and an empty last part; the sub claim carries this test's user id.
        val token = listOf("{}", claims, "").joinToString(".") { Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP) }
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null))
    }

    @After
    fun tearDown() {
        // Activities end before sign-out so no screen's coroutine makes a call as the user while
        // they are being signed out.
        endActivities(controllers)
        FirebaseAuth.getInstance().signOut()
        TimeZone.setDefault(zone)
    }

    /** Starts a game; the screen asks the server for the user's Cloud Pass on its way up. */
    private fun <T : Activity> start(cls: Class<T>, rom: File, console: String): T {
        // A fixed seed writes the same 16,384 bytes on every run.
        rom.writeBytes(Random(3).nextBytes(16_384))
        val intent = Intent(app, cls).putExtra("ROM_PATH", rom.path).putExtra("CONSOLE", console)
        // The controller is recorded before the wait, so tearDown still ends the activity if the
        // wait times out.
        val controller = startActivity(cls, intent).also { controllers += it }
        // Once the check is over, isSubscribed holds what the server said at this start, which the
        // two helpers below assert.
        awaitUntil("the Cloud Pass status") { !SubscriptionManager.isChecking.value }
        return controller.get()
    }

    private fun ps2(subscribed: Boolean) =
        start(Ps2EmulatorActivity::class.java, File(app.filesDir, "Cloud Disc.iso"), "ps2").also { assertEquals(subscribed, SubscriptionManager.isSubscribed.value) }

    private fun native(subscribed: Boolean) =
        start(NativeEmulatorActivity::class.java, File(app.filesDir, "Cloud Game.nes"), "nes").also { assertEquals(subscribed, SubscriptionManager.isSubscribed.value) }

    private fun serverSaves(): List<CloudSaveItem> {
        var saves: List<CloudSaveItem>? = null
        // The list arrives through a callback, so the main looper is run until it fires; the !!
        // below holds after that.
        CloudSaveManager.fetchCloudSaves(user) { saves = it }
        awaitUntil("the server's list") { saves != null }
        return saves!!
    }

    /**
     * The state's 9-byte header comes before RAM, so index 9 is RAM byte 0, player 1's x, read as
     * unsigned.
     */
    private fun playerX(a: NativeEmulatorActivity) = a.surfaceView.saveStateMemory()!![9].toInt() and 0xff

    @Test
    fun subscriberUploadsFromThePs2MenuThenLoadsItBack() {
        TestServer.subscribe(user)
        val a = ps2(subscribed = true)
        boot(a)
        // Moves the game on before uploading, so the uploaded state differs from a fresh boot.
        holdRight(a, 20)
        UploadSaveStateAction(a, menu, subscriptionDialog, saveExists)()
        awaitUntil("the upload") { ShadowToast.getTextOfLatestToast() == "☁️ Cloud Save uploaded successfully!" }
        val uploaded = Ps2State(a.userSaveFile.readBytes()).x
        val save = serverSaves().single()
        // The title is the disc's file name without its extension.
        assertEquals("Cloud Disc" to "ps2", save.gameTitle to save.console)
        assertEquals(System.currentTimeMillis().toDouble(), save.rawTimestamp.toDouble(), 60_000.0)

        // Moving on after the upload means only a real load brings x back to the uploaded value.
        holdRight(a, 30)
        Ps2FetchCloudSavesAction(a, menu, subscriptionDialog, saveExists)()
        // The fetch action closes the menu once the cloud save has been loaded.
        awaitUntil("the cloud save to load") { !menu.value }
        assertEquals("☁️ Cloud Save Loaded!", ShadowToast.getTextOfLatestToast())
        assertEquals(uploaded, ps2State(a).x)
    }

    @Test
    fun subscriberUploadsFromTheNativeMenuThenLoadsItBack() {
        TestServer.subscribe(user)
        val a = native(subscribed = true)
        TouchInputCallback(a)(EmulatorWrapper.Buttons.RIGHT)
        // Player 1 starts at x 64, so this waits for x of at least 84.
        awaitUntil("the player to move") { playerX(a) >= 64 + 20 }
        ClearInputBitsAction(a)(EmulatorWrapper.Buttons.RIGHT)
        // Pausing keeps the state still, so the x read after the upload is the uploaded one.
        a.surfaceView.pauseEmulation()
        UploadSaveAction(a, "nes", menu, subscriptionDialog, saveExists)()
        // Each poll starts a new fetch from the server and waits for its answer.
        awaitUntil("the upload") { serverSaves().isNotEmpty() }
        val uploaded = playerX(a)

        a.surfaceView.resumeEmulation()
        TouchInputCallback(a)(EmulatorWrapper.Buttons.RIGHT)
        awaitUntil("the player to move on") { playerX(a) >= uploaded + 20 }
        ClearInputBitsAction(a)(EmulatorWrapper.Buttons.RIGHT)
        // A later save of a sequel is listed first; the save of this very title is the one loaded.
        val sequel = File(app.cacheDir, "sequel.state").also { assertTrue(a.surfaceView.saveState(it.path)) }
        CloudSaveManager.uploadSave(user, null, "Cloud Game 2", "nes", saveFile = sequel) {}
        awaitUntil("the sequel's upload") { serverSaves().size == 2 }
        FetchCloudSavesAction(a, menu, subscriptionDialog, saveExists)()
        awaitUntil("the cloud save to load") { !menu.value }
        // The sequel's save holds a larger x, so loading it instead would fail this check.
        assertEquals(uploaded, playerX(a))
    }

    @Test
    fun nonSubscriberGetsTheSubscriptionDialogAndNothingIsUploaded() {
        val a = ps2(subscribed = false)
        boot(a)
        // Subscribed on the server only after the game asked: the app's own check must hold.
        TestServer.subscribe(user)
        UploadSaveStateAction(a, menu, subscriptionDialog, saveExists)()
        // The dialog is set before the action returns, with no server call needed.
        assertTrue(subscriptionDialog.value)
        assertFalse(menu.value)
        // Gives any upload that did start time to reach the server before the list is read.
        Thread.sleep(300)
        assertTrue(serverSaves().isEmpty())
        assertFalse(a.userSaveFile.exists())
    }

    @Test
    fun exitSyncsTheAutoSaveForASubscriberOnly() {
        // Started before the subscription, so this screen still sees the user as free when it
        // exits.
        val free = native(subscribed = false)
        TestServer.subscribe(user)
        ExitGameAction(free, "nes")()
        assertTrue(free.isFinishing)
        Thread.sleep(300)
        assertTrue(serverSaves().isEmpty())

        val subscriber = native(subscribed = true)
        ExitGameAction(subscriber, "nes")()
        awaitUntil("the auto-save sync") { serverSaves().any { it.saveType == "auto" && it.gameTitle == "Cloud Game" } }

        val ps2 = ps2(subscribed = true)
        boot(ps2)
        // Back on the PS2 screen is the exit path that must sync the auto-save.
        ps2.onBackPressedDispatcher.onBackPressed()
        awaitUntil("the PS2 auto-save sync") { serverSaves().any { it.saveType == "auto" && it.console == "ps2" } }
    }

    @Test
    fun refusedUploadIsReported() {
        TestServer.subscribe(user)
        val a = ps2(subscribed = true)
        boot(a)
        // The app still thinks the user is subscribed from the start, so it uploads, and the
        // server, now holding zero days, refuses it.
        TestServer.subscribe(user, days = 0)
        UploadSaveStateAction(a, menu, subscriptionDialog, saveExists)()
        awaitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "Cloud Upload: Evneza Cloud Pass subscription required" }
    }
}

/*
 * These tests check the Load screen, which lists local save states and, for Cloud Pass
 * subscribers, cloud saves fetched through CloudSaveManager. Tapping LOAD opens the game's
 * emulator from the chosen state, and the delete buttons remove a local file or a server entry.
 * Saves are built with nesState and checked by reading the running emulator's saved memory back.
 * Guests and users without a pass get the Cloud Pass offer instead of a cloud list. One test uses
 * a separate StubServer to check that a catalogue entry with an empty ROM name lends no cover.
 */
package com.evneza.app.ui

import com.evneza.app.MainActivity
import com.evneza.app.TestServer
import com.evneza.app.auth.AuthManager
import com.evneza.app.awaitUntil
import com.evneza.app.config.EvnezaConfig
import com.evneza.app.emulator.CloudSaveItem
import com.evneza.app.emulator.CloudSaveManager
import com.evneza.app.emulator.NativeEmulatorActivity
import com.evneza.app.startWorkManager
import com.evneza.app.subscription.SubscriptionManager
import com.evneza.app.testing.Phone
import com.evneza.server.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// States of the stand-in core (stubs/core): "EVST", the core kind (0 for NES), the frame count,
// then 2048 bytes of RAM, where byte 0 is player 1's x.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LoadScreenTest {
    /**
     * The application context is used for filesDir and cacheDir, where saves and uploads are
     * written.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestServer.start()
        startWorkManager(app)
    }

    @After
    fun tearDown() {
        Phone.closeAll()
        AuthManager.auth.signOut()
        // Games put on disk by onDisk are removed after each test.
        gamesOnDisk.deleteRecursively()
    }

    /**
     * Layout: "EVST" in bytes 0 to 3, the core kind in byte 4 (left at 0, for NES), the frame
     * number in bytes 5 to 8, then RAM from byte 9.
     */
    private fun nesState(frame: Int, x: Int) = ByteArray(9 + 2048).also {
        "EVST".toByteArray().copyInto(it)
        // The frame is written little-endian: 5000 is 0x1388, so byte 5 is 0x88, byte 6 is 0x13,
        // and bytes 7 and 8 are 0.
        for (i in 0..3) it[5 + i] = (frame shr (8 * i)).toByte()
        // The first RAM byte holds player 1's x.
        it[9] = x.toByte()
    }

    /** The emulator the tap opened: it runs [rom] from a state whose player 1 stands at [x]. */
    private fun assertPlaysFromState(phone: Phone, rom: File, x: Int) {
        val emulator = phone.activity as NativeEmulatorActivity
        try {
            assertEquals(rom.absolutePath, emulator.intent.getStringExtra("ROM_PATH"))
            // The running emulator's current state is dumped to compare with the save that was
            // loaded.
            val state = emulator.surfaceView.saveStateMemory()!!
            // Masking with 0xff reads the byte unsigned, so an x up to 255 compares as written.
            assertEquals(x, state[9].toInt() and 0xff)
            // The frame is rebuilt from its four little-endian bytes. At least 5000 means the
            // saved state was loaded rather than the game started from frame 0.
            assertTrue((0..3).sumOf { (state[5 + it].toInt() and 0xff) shl (8 * it) } >= 5000)
        } finally {
            // The game is stopped even when an assertion fails.
            emulator.surfaceView.stopGame()
        }
    }

    /**
     * Turns a callback API into a blocking call by storing whatever the callback gets and waiting
     * until it is set. A null delivery counts as not yet called.
     */
    private fun <T> call(start: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        start { result = it }
        awaitUntil { result != null }
        return result!!
    }

    private fun uploadFor(user: String, title: String, state: ByteArray) {
        // The state is written to a cache file, because uploadSave takes a file.
        val file = File(app.cacheDir, "upload.state").apply { writeBytes(state) }
        // The save goes up under this user and title as an nes save, and the upload must succeed.
        assertTrue(call<Result<String>> { CloudSaveManager.uploadSave(user, null, title, "nes", saveFile = file, onComplete = it) }.isSuccess)
    }

    private fun signedIn(name: String, email: String) =
        Phone.start(MainActivity::class.java).tap("Sign in with Google").signInAs(name, email)

    @Test
    fun listsLocalSavesAndOpensOneIntoItsGameWithTheState() {
        val rom = onDisk("nes", "pixel_quest.nes")
        val saves = File(app.filesDir, "saves").apply { mkdirs() }
        // Only the .savestate file is a loadable state. The cheats file and the .srm sit beside
        // it.
        File(saves, "pixel_quest_user.savestate").writeBytes(nesState(5000, 77))
        File(saves, "pixel_quest_cheats.json").writeText("[]")
        File(saves, "pixel_quest.srm").writeBytes(ByteArray(64))

        val phone = Phone.start(MainActivity::class.java).tap("Play as Guest").tap("Load").waitFor("pixel quest")
        assertTrue("NES · SAVE STATE" in phone.texts())
        // Exactly one LOAD button means only the state file was listed.
        assertEquals(1, phone.texts().count { it == "LOAD" })
        // A guest gets the Cloud Pass offer, not a cloud list.
        assertTrue("SUBSCRIBE TO CLOUD PASS" in phone.texts())

        phone.tap("LOAD")
        // The game opens with player 1 at x 77, as written in the save.
        assertPlaysFromState(phone, rom, 77)
    }

    @Test
    fun aCatalogueGameWithoutARomNameLendsItsCoverToNoOtherSave() {
        val catalogue = File(app.cacheDir, "catalogue.json").apply {
            // The catalogue's only game has an empty romFileName.
            writeText("""{"appUpdate": {"isActive": false}, "games": [{"_id": "g-noname", "title": "Nameless", "console": "nes", "romFileName": ""}]}""")
        }
        val server = StubServer(dataFile = catalogue).start()
        try {
            // Covers are synced from this server's catalogue.
            EvnezaConfig.serverUrl = server.url
            runBlocking { GameCoverResolver.syncCatalogCovers(app) }
            // Pixel Quest must not resolve to the nameless game's cover, so an empty ROM name
            // matches no title.
            assertNotEquals("${server.url}covers/g-noname.png", GameCoverResolver.resolveCoverForTitle(app, "Pixel Quest", "nes"))
        } finally {
            // The extra server is stopped even when an assertion fails.
            server.stop()
        }
    }

    @Test
    fun deletingALocalSaveRemovesItsFile() {
        // This is a save whose game is not on this device.
        val save = File(app.filesDir, "saves/lost_game_auto.state").apply { parentFile!!.mkdirs(); writeBytes(nesState(1, 1)) }
        val phone = Phone.start(MainActivity::class.java).tap("Play as Guest").tap("Load").waitFor("lost game")
        // Its game is not on this device: nothing starts.
        phone.tap("LOAD")
        // The activity is unchanged, so LOAD started no emulator.
        assertTrue(phone.activity is MainActivity)
        phone.tap("Delete save")
        assertFalse("lost game" in phone.texts())
        // Deleting removes both the list entry and the file.
        assertFalse(save.exists())
    }

    @Test
    fun aSubscribersCloudSavesAreListedFromTheServerDeletedThereAndOpened() {
        // The user is subscribed before uploading, then saves are uploaded with x 40 and x 90.
        TestServer.subscribe("uid-ann")
        uploadFor("uid-ann", "Pixel Quest", nesState(5000, 40))
        uploadFor("uid-ann", "Tiny Tank", nesState(6000, 90))
        val roms = mapOf("Pixel Quest" to onDisk("nes", "pixel_quest.nes"), "Tiny Tank" to onDisk("nes", "tiny_tank.nes"))

        val phone = signedIn("Ann Lee", "ann@example.com").tap("Load").waitFor("Pixel Quest").waitFor("Tiny Tank")
        // Which save the first delete button belongs to depends on list order.
        phone.tap("Delete cloud save")
        // The server is polled until one save is left.
        awaitUntil { call<List<CloudSaveItem>?> { CloudSaveManager.fetchCloudSaves("uid-ann", it) }!!.size == 1 }
        // The save still on the server names the game that was not deleted.
        val left = call<List<CloudSaveItem>?> { CloudSaveManager.fetchCloudSaves("uid-ann", it) }!!.single().gameTitle
        val gone = roms.keys.single { it != left }
        // The screen drops the deleted save once it refreshes.
        awaitUntil { phone.idle(100); gone !in phone.texts() }
        assertTrue(left in phone.texts())

        phone.tap("LOAD")
        awaitUntil { phone.idle(100); phone.activity is NativeEmulatorActivity }
        // The remaining save loads with its own x: 40 for Pixel Quest, 90 for Tiny Tank.
        assertPlaysFromState(phone, roms.getValue(left), if (left == "Pixel Quest") 40 else 90)
    }

    @Test
    fun aUserWithoutCloudPassGetsNoCloudList() {
        TestServer.subscribe("uid-joe")
        uploadFor("uid-joe", "Pixel Quest", nesState(5000, 40))
        // Setting the subscription to 0 after the upload leaves a cloud save owned by a user
        // without a pass.
        TestServer.start().setSubscribed("uid-joe", 0)

        val phone = signedIn("Joe Bloggs", "joe@example.com").tap("Load").waitFor("SUBSCRIBE TO CLOUD PASS")
        // This waits for the subscription check to end.
        awaitUntil { !SubscriptionManager.isChecking.value }
        // An extra second gives a late cloud list time to appear, so its absence is meaningful.
        phone.idle(1000)
        assertFalse("Pixel Quest" in phone.texts())
        // The offer opens the Cloud Pass screen.
        phone.tap("SUBSCRIBE TO CLOUD PASS").waitFor("Evneza Cloud Pass")
    }
}

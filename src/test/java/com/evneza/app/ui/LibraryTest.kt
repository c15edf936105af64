/*
 * This file provides the gamesOnDisk folder and the onDisk helper that the other screen tests use
 * to put games where finished downloads go. It tests the Library screen: how it lists and counts
 * files, filters by console chip and asks before deleting. It also checks which emulator activity
 * launchGame starts for each console and that a gone file starts nothing. A JAR whose icon data is
 * damaged must yield no cover on repeated tries. tearDown deletes the whole games folder after
 * every test.
 */
package com.evneza.app.ui

import android.os.Environment
import com.evneza.app.MainActivity
import com.evneza.app.TestServer
import com.evneza.app.awaitUntil
import com.evneza.app.emulator.EmulatorActivity
import com.evneza.app.emulator.NativeEmulatorActivity
import com.evneza.app.emulator.Ps2EmulatorActivity
import com.evneza.app.startWorkManager
import com.evneza.app.testing.Phone
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Where finished downloads land. Tests that put games there empty it when they end: the app
 * remembers where it found a game, and the next test's folder is another one.
 */
val gamesOnDisk: File get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Evneza")

/** A game file as a finished download leaves it: Downloads/Evneza/<console>/<name>. */
fun onDisk(console: String, name: String, bytes: ByteArray = ByteArray(16_384) { (it * 7).toByte() }): File =
    File(gamesOnDisk, "$console/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

/**
 * The screen size is fixed so the list and dialogs lay out the same in every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LibraryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestServer.start()
        startWorkManager(app)
    }

    @After
    fun tearDown() {
        Phone.closeAll()
        // The games folder is deleted after every test, because the app remembers where it found a
        // game.
        gamesOnDisk.deleteRecursively()
    }

    @Test
    fun listsTheGamesOnDiskByConsoleAndDeletesOneOnlyAfterConfirming() {
        val knight = onDisk("gba", "pocket_knight.gba")
        val quest = onDisk("nes", "pixel_quest.nes")
        // An empty file and a ".pending-" file are placed next to the real games; neither may be
        // listed or counted.
        onDisk("nes", "empty.nes", ByteArray(0))
        onDisk("nes", ".pending-1-tiny_tank.nes")
        // Library titles come from file names: "pixel_quest.nes" shows as "pixel quest", with
        // underscores turned to spaces and the extension dropped.
        val phone = Phone.start(MainActivity::class.java).tap("Play as Guest").tap("Library").waitFor("pixel quest")
        // The count of 2 shows that only the two non-empty, non-pending files were counted.
        assertTrue(phone.texts().containsAll(listOf("2 games on this device", "pocket knight", "GBA", "NES")))
        assertFalse(phone.texts().any { "empty" in it || "tiny" in it })

        // The console chip narrows the list; tapped again it shows all.
        phone.tap("NES")
        // With the NES chip selected, the GBA game is hidden.
        assertFalse("pocket knight" in phone.texts())
        phone.tap("NES").waitFor("pocket knight")

        // The bin asks first; CANCEL keeps the file.
        phone.tap("Delete")
        // The dialog reads "Delete <title>?". Stripping both ends gives the title, which tells
        // which game the first bin belongs to.
        val asked = phone.texts().single { it.startsWith("Delete ") && it.endsWith("?") }.removeSurrounding("Delete ", "?")
        // Which file is at stake depends on list order, so the target is taken from the dialog
        // rather than assumed.
        val (target, other) = if (asked == "pocket knight") knight to quest else quest to knight
        // Cancelling deletes nothing and leaves the entry listed.
        phone.tap("CANCEL")
        assertTrue(target.exists())
        assertTrue(asked in phone.texts())

        // This time the deletion is confirmed.
        phone.tap("Delete").tap("DELETE")
        awaitUntil { !target.exists() }
        // The list refreshes after the file goes, so a short idle comes before checking the
        // screen.
        phone.idle(500)
        assertFalse(asked in phone.texts())
        // The other file survives, and the count switches to the singular form.
        assertTrue(other.exists() && "1 game on this device" in phone.texts())
    }

    @Test
    fun aJarWhoseIconIsCutShortGetsNoCoverThenOrLater() {
        val jar = File(app.filesDir, "cut_icon.jar")
        // Four thousand text lines are stored as icon.png, giving compressed data long enough to
        // cut.
        ZipOutputStream(jar.outputStream()).use { it.putNextEntry(ZipEntry("icon.png")); it.write((0 until 4000).joinToString("") { "pixel row $it\n" }.toByteArray()) }
        // The icon's compressed data (after its 38-byte entry header) breaks off halfway into zeros.
        val size = ZipFile(jar).use { it.getEntry("icon.png").compressedSize.toInt() }
        // The second half of the compressed icon is zeroed. If size were 1000, bytes 538 to 1037
        // would become 0.
        jar.writeBytes(jar.readBytes().also { it.fill(0, 38 + size / 2, 38 + size) })
        // Both calls return null, so a failed extraction leaves no cover to be found on the next
        // try.
        repeat(2) { assertEquals(null, GameCoverResolver.getOrExtractJarCover(app, jar)) }
    }

    @Test
    fun eachConsoleLaunchesWhereTheGameDetailSendsIt() {
        val quest = onDisk("nes", "pixel_quest.nes")
        val phone = Phone.start(MainActivity::class.java).tap("Play as Guest").tap("Library").waitFor("pixel quest")
        // The library screen stays open while launchGame is called directly with its activity.
        val main = phone.activity
        // This file is added after the screen opened, so it is found only by calling
        // scanDownloadedGames again.
        val comet = onDisk("smd", "blue_comet.md")
        launchGame(main, scanDownloadedGames().single { it.file == comet })
        val web = shadowOf(main).nextStartedActivity
        // A smd game starts EmulatorActivity with the file's absolute path.
        assertEquals(EmulatorActivity::class.java.name, web.component!!.className)
        assertEquals(comet.absolutePath, web.getStringExtra("ROM_PATH"))
        val drift = onDisk("ps2", "street_drift.iso")
        launchGame(main, scanDownloadedGames().single { it.file == drift })
        val ps2 = shadowOf(main).nextStartedActivity
        // A ps2 game starts Ps2EmulatorActivity.
        assertEquals(Ps2EmulatorActivity::class.java.name, ps2.component!!.className)
        assertEquals(drift.absolutePath, ps2.getStringExtra("ROM_PATH"))

        // A file gone since the scan starts nothing.
        val gone = scanDownloadedGames().single { it.file == comet }.also { comet.delete() }
        // The scanned entry still points at the deleted file, and launching it starts no activity.
        launchGame(main, gone)
        assertEquals(null, shadowOf(main).nextStartedActivity)

        // LAUNCH on the listed NES game opens NativeEmulatorActivity with that file and console.
        phone.tap("LAUNCH")
        val emulator = phone.activity as NativeEmulatorActivity
        assertEquals(quest.absolutePath, emulator.intent.getStringExtra("ROM_PATH"))
        assertEquals("nes", emulator.intent.getStringExtra("CONSOLE"))
        // Stopping the game keeps the emulator from running on after the test.
        emulator.surfaceView.stopGame()
    }
}

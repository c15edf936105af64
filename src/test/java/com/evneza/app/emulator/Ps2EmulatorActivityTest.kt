/*
 * Drives Ps2EmulatorActivity under Robolectric. start() launches it with a disc path in the
 * intent, boot() waits for the disc and lays out its surface so the VM runs, and ps2State() reads
 * the frame count and pad 1's x from a save state written to a temp file. holdRight() presses the
 * d-pad until x has grown by a given amount, so tests can put the game in a known position before
 * saving, loading or exiting. Every controller is kept so tearDown can end the activities.
 */
package com.evneza.app.emulator

import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import com.evneza.app.awaitUntil
import com.evneza.app.endActivities
import com.evneza.app.layOut
import com.evneza.app.startActivity
import com.evneza.app.surfacesIn
import com.evneza.app.testing.Phone
import java.io.File
import java.nio.ByteBuffer
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

// The stand-in PS2 core (stubs/android/kr/co/iefriends/pcsx2v2) moves pad 1 one step a frame while
// a d-pad direction is held; its states are "P2ST", the disc's CRC32, the frame count, then x and y
// of pads 1 and 2.

/** Waits for the disc, then lays out the game's surface as the system would, which boots the VM. */
internal fun boot(a: Ps2EmulatorActivity) {
    // layOut needs the game's surface to exist, so this waits for the engine flag and for at least
    // one SurfaceView in the window.
    awaitUntil("the disc to be ready") { a.isEngineReady.value && surfacesIn(a.window.decorView).isNotEmpty() }
    surfacesIn(a.window.decorView).forEach(::layOut)
}

/**
 * Skips the 4-byte tag and the 4-byte CRC32, then reads the frame count as a long and pad 1's x as
 * a float, in ByteBuffer's default big-endian order.
 */
internal class Ps2State(bytes: ByteArray) {
    private val buffer = ByteBuffer.wrap(bytes).position(8)
    val frames = buffer.long
    val x = buffer.float
}

/**
 * Saves to slot 5 into a fresh temp file and fails the test if the save reports failure.
 */
internal fun ps2State(a: Ps2EmulatorActivity) =
    Ps2State(File.createTempFile("probe", ".p2s").also { assertTrue(a.performSaveState(5, it)) }.readBytes())

internal fun holdRight(a: Ps2EmulatorActivity, steps: Int) {
    val from = ps2State(a).x
    ButtonAction(a, mutableStateOf(false))(Ps2ButtonConstants.DPAD_RIGHT, true)
    // Polls until x has gained at least steps, so the move is not tied to a fixed number of
    // frames.
    awaitUntil("pad 1 moved right") { ps2State(a).x >= from + steps }
    ButtonAction(a, mutableStateOf(false))(Ps2ButtonConstants.DPAD_RIGHT, false)
    // A short pause of real time after the release, before the caller reads or saves state again.
    Thread.sleep(50)
}

@RunWith(RobolectricTestRunner::class)
class Ps2EmulatorActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A fixed seed gives the same 200,000 bytes every run, so each start in a test sees an
     * identical disc and the same CRC32.
     */
    private val discBytes = Random(9).nextBytes(200_000)
    private val controllers = mutableListOf<ActivityController<Ps2EmulatorActivity>>()

    /**
     * Calling this again rewrites the same file with the same bytes, so a second start in the
     * autosave test opens the same disc.
     */
    private fun disc(name: String = "Test Disc.iso") = File(app.filesDir, name).apply { writeBytes(discBytes) }

    private fun start(path: String): Ps2EmulatorActivity {
        val intent = Intent(app, Ps2EmulatorActivity::class.java).putExtra("ROM_PATH", path).putExtra("CONSOLE", "ps2")
            .putExtra("GAME_TITLE", "Test Disc")
        return startActivity(Ps2EmulatorActivity::class.java, intent).also { controllers += it }.get()
    }

    @After
    fun tearDown() = endActivities(controllers)

    @Test
    fun discInAZipShowsProgressWhileUnpackedThenRuns() {
        // A readme comes first and the disc sits in a subfolder, so the activity has to find the
        // .iso entry below the zip's root.
        val zip = File(app.filesDir, "Pack.zip")
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("readme.txt"))
            it.write("hello".toByteArray())
            it.putNextEntry(ZipEntry("disc/Zipped Disc.iso"))
            it.write(discBytes)
        }
        val a = start(zip.path)
        boot(a)
        assertFalse(a.isPreparingRom.value)
        // After unpacking, progress stays at the final 100% text while isPreparingRom is false.
        assertEquals("Unpacking Zipped Disc.iso... 100%", a.preparingRomProgress.value)
        assertEquals(discBytes.size.toLong(), a.resolvedRomFile.length())

        awaitUntil("the FPS readout") { a.fpsState.value.isNotEmpty() }
        // The readout must have exactly one decimal, for example "59.9 FPS".
        assertTrue(a.fpsState.value, Regex("\\d+\\.\\d FPS").matches(a.fpsState.value))
        assertTrue(ps2State(a).frames > 30)
    }

    @Test
    fun savedSlotLoadsBack() {
        val a = start(disc().path)
        boot(a)
        // Moves pad 1 away from its starting place so the saved x is distinct.
        holdRight(a, 20)
        val userSaveExists = mutableStateOf(false)
        a.saveGameAction(userSaveExists)
        assertTrue(userSaveExists.value)
        val saved = Ps2State(a.userSaveFile.readBytes())

        // Moves 30 steps further, so only a real load can bring x back to the saved value.
        holdRight(a, 30)
        val showMenu = mutableStateOf(true)
        a.loadGameAction(showMenu)
        assertFalse(showMenu.value)
        val loaded = ps2State(a)
        assertEquals(saved.x, loaded.x)
        // A few frames run between the load and the probe save, so up to 10 frames past the saved
        // count are allowed.
        assertTrue(loaded.frames - saved.frames in 0..10)
    }

    @Test
    fun autoSaveOfTheExitIsRestoredOnTheNextStart() {
        val first = start(disc().path)
        boot(first)
        holdRight(first, 25)
        // Leaving through back is expected to write the autosave file that the next start
        // restores.
        first.onBackPressedDispatcher.onBackPressed()
        awaitUntil("the game to close") { first.isFinishing }
        val atExit = Ps2State(first.autoSaveFile.readBytes()).x
        assertTrue(atExit >= 25)

        val next = start(disc().path)
        boot(next)
        assertEquals("Game resumed from autosave", ShadowToast.getTextOfLatestToast())
        assertEquals(atExit, ps2State(next).x)
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp")
    fun eachControlGroupFollowsTheFingerInTheControlsEditor() {
        val a = start(disc().path)
        // Waits for the engine, then opens the controls editor through the menu; the wide
        // landscape qualifier above sets the screen size.
        val phone = Phone(controllers.last()).until(what = "the game") { a.isEngineReady.value }.tap("MENU").tap("Controls")
        // A finger over 150 px moves each group all the way, less the touch slop.
        for (label in listOf("DPAD / L-STICK (DRAG)", "SELECT/START (DRAG)", "ACTIONS / R-STICK (DRAG)")) assertTrue(label, phone.dragUp(label) > 120)
    }

    @Test
    fun discThatCannotBeFoundOrUnpackedEnds() {
        val noDisc = File(app.filesDir, "Empty.zip")
        // A zip holding only a text file, so no disc can be unpacked from it.
        ZipOutputStream(noDisc.outputStream()).use { it.putNextEntry(ZipEntry("readme.txt")) }
        // A missing file and a zip without a disc must both end with the same toast and close the
        // activity.
        for (path in listOf(File(app.filesDir, "missing.iso").path, noDisc.path)) {
            val a = start(path)
            awaitUntil("the game to close") { a.isFinishing }
            assertEquals("Failed to locate or unpack PS2 disc", ShadowToast.getTextOfLatestToast())
        }
    }
}

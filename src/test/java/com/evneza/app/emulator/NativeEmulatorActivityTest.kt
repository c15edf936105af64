/*
 * Runs the native emulator screen on a seeded random ROM and checks its behaviour through the
 * core's saved state: frame count and RAM are read straight out of saveStateMemory. Tests cover
 * gamepad and touch input, user and exit saves, cheats, battery RAM, ROMs inside zips, the
 * touch-pad layout editor, and the SNES and GBA cores. Each started screen is recorded for
 * tearDown; exit ends one early and drops it from the list so it is not ended twice. Pausing
 * before reading the frame bitmap or a state keeps the render thread from changing it mid-check.
 */
package com.evneza.app.emulator

import android.content.Intent
import android.graphics.Bitmap
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_UP
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import com.evneza.app.awaitUntil
import com.evneza.app.endActivities
import com.evneza.app.startActivity
import com.evneza.app.testing.Phone
import com.evneza.app.ui.GamepadButton
import com.evneza.app.ui.GamepadLayoutConfig
import com.evneza.app.ui.GamepadPreferences
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

// The stand-in core (stubs/core) keeps player 1's x at RAM byte 0 and y at byte 1, draws that
// player as a white square, and its states are "EVST", the core kind, the frame count, then RAM.
@RunWith(RobolectricTestRunner::class)
class NativeEmulatorActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The fixed seed gives each test the same ROM, which the battery RAM check compares against
     * byte by byte.
     */
    private val romBytes = Random(7).nextBytes(16_384)
    private val controllers = mutableListOf<ActivityController<NativeEmulatorActivity>>()
    private val right = EmulatorWrapper.Buttons.RIGHT

    /**
     * Save files are named after this file name without its extension, as in saves/Test
     * Game_auto.state.
     */
    private fun rom(name: String = "Test Game.nes") = File(app.filesDir, name).apply { writeBytes(romBytes) }

    private fun start(path: String, console: String = "nes"): ActivityController<NativeEmulatorActivity> {
        val intent = Intent(app, NativeEmulatorActivity::class.java).putExtra("ROM_PATH", path).putExtra("CONSOLE", console)
        return startActivity(NativeEmulatorActivity::class.java, intent).also { controllers += it }
    }

    private fun exit(controller: ActivityController<NativeEmulatorActivity>) {
        controller.pause().stop().destroy()
        controllers -= controller
    }

    @After
    fun tearDown() = endActivities(controllers)

    private fun state(a: NativeEmulatorActivity) = a.surfaceView.saveStateMemory()!!
    /**
     * The frame count is four little-endian bytes after "EVST" and the kind byte; bytes 10 01 00
     * 00 give 0x10 + (0x01 shl 8) = 272.
     */
    private fun frameOf(state: ByteArray) = (0..3).sumOf { (state[5 + it].toInt() and 0xff) shl (8 * it) }
    /**
     * RAM starts after the 9-byte header, so address 0x10 is state index 25, read as unsigned.
     */
    private fun ram(state: ByteArray, address: Int) = state[9 + address].toInt() and 0xff

    private fun runsFor(a: NativeEmulatorActivity, frames: Int) {
        val from = frameOf(state(a))
        // Waits for at least that many more frames, not an exact count, since the core keeps
        // running.
        awaitUntil("$frames frames") { frameOf(state(a)) >= from + frames }
    }

    private fun pausedFrame(a: NativeEmulatorActivity): Bitmap {
        a.surfaceView.pauseEmulation()
        // Lets the render thread finish the frame it may be drawing before the private bitmap is
        // read.
        Thread.sleep(100)
        val field = EmulatorSurfaceView::class.java.getDeclaredField("bitmap").apply { isAccessible = true }
        return field.get(a.surfaceView) as Bitmap
    }

    private fun gamepadKey(action: Int, code: Int) =
        KeyEvent(0, 0, action, code, 0, 0, 5, 0, 0, InputDevice.SOURCE_GAMEPAD)

    @Test
    fun romRunsAndAGamepadMovesThePlayerOnScreen() {
        val a = start(rom().path).get()
        runsFor(a, 5)
        val white = 0xFFFFFFFF.toInt()
        // At the start, player 1's square covers the pixel at (60, 120).
        assertEquals(white, pausedFrame(a).getPixel(60, 120))

        a.surfaceView.resumeEmulation()
        assertTrue(a.dispatchKeyEvent(gamepadKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)))
        // Gamepad input hides the touch controls.
        assertFalse(a.gamepadManager.isTouchControlsVisible.value)
        // Player 1 starts at x 64, so this waits until x is at least 104.
        awaitUntil("player 1 moved right") { ram(state(a), 0) >= 64 + 40 }
        a.dispatchKeyEvent(gamepadKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))

        val frame = pausedFrame(a)
        val x = ram(state(a), 0)
        // After the move, the old spot is no longer white, and the pixel at the new x is.
        assertNotEquals(white, frame.getPixel(60, 120))
        assertEquals(white, frame.getPixel(x, 120))
    }

    @Test
    fun savedStateLoadsBack() {
        val a = start(rom().path).get()
        runsFor(a, 5)
        a.surfaceView.pauseEmulation()
        // Gives the core time to stop before the state to compare is read.
        Thread.sleep(50)
        val saved = state(a)
        val userSaveExists = mutableStateOf(false)
        SaveStateAction(a, userSaveExists)()
        // The save action raises the flag that a user save now exists.
        assertTrue(userSaveExists.value)

        a.surfaceView.resumeEmulation()
        TouchInputCallback(a)(right)
        awaitUntil("player 1 moved right") { ram(state(a), 0) >= ram(saved, 0) + 30 }
        ClearInputBitsAction(a)(right)
        Thread.sleep(50)

        val showMenu = mutableStateOf(true)
        LoadStateAction(a, showMenu)()
        val loaded = state(a)
        assertFalse(showMenu.value)
        assertEquals(ram(saved, 0), ram(loaded, 0))
        // Loading resumes the game, so a few frames may run before this state is read.
        assertTrue(frameOf(loaded) - frameOf(saved) in 0..10)
    }

    @Test
    fun autoSaveOnExitIsLoadedOnTheNextStart() {
        val rom = rom()
        val first = start(rom.path)
        TouchInputCallback(first.get())(right)
        awaitUntil("player 1 moved right") { ram(state(first.get()), 0) >= 64 + 30 }
        ClearInputBitsAction(first.get())(right)
        Thread.sleep(50)
        exit(first)
        // The auto-save file has the same layout as saveStateMemory, so the ram helper reads it
        // too.
        val atExit = ram(File(app.filesDir, "saves/Test Game_auto.state").readBytes(), 0)
        assertTrue(atExit >= 64 + 30)

        // A second start on the same ROM begins where the first exited.
        assertEquals(atExit, ram(state(start(rom.path).get()), 0))
    }

    @Test
    fun addedCheatIsKeptAndReachesTheCore() {
        val rom = rom()
        val first = start(rom.path)
        // The code sets RAM address 0x10 to 0x63, as the checks below show.
        CheatAddHandler(first.get())("Lives", "0010:63")
        val saved = File(app.filesDir, "saves/Test Game_cheats.json").readText()
        assertTrue(saved, saved.contains("\"Lives\"") && saved.contains("0010:63"))
        runsFor(first.get(), 3)
        assertEquals(0x63, ram(state(first.get()), 0x10))
        exit(first)

        val next = start(rom.path).get()
        // The cheat list is read back from the JSON file on the next start.
        assertEquals(listOf("Lives"), next.cheatsList.map { it.name })
        runsFor(next, 3)
        assertEquals(0x63, ram(state(next), 0x10))
    }

    @Test
    fun heldAStaysHeldWithTurboOffAndItsBatteryRamSurvivesAReset() {
        val a = start(rom().path).get()
        TouchInputCallback(a)(0x100) // A writes the game's battery RAM on each frame it is down
        runsFor(a, 40)
        val held = state(a)
        val last = frameOf(held)
        // For each of the last 16 frames f, battery byte 1024 + f % 1024 holds ROM byte f % 16384
        // xor 1; at frame 40 that is byte 1064, holding ROM byte 40 xor 1.
        for (f in last - 15..last) assertEquals(romBytes[f % romBytes.size].toInt() and 0xff xor 1, ram(held, 1024 + f % 1024))
        ClearInputBitsAction(a)(0x100)
        runsFor(a, 3)
        // Battery RAM is RAM bytes 1024 to 2047, state indices 1033 up to but not including 2057.
        val battery = state(a).copyOfRange(9 + 1024, 9 + 2048)
        a.surfaceView.resetGame(a.resolvedRomFile.path, a.romData, "nes")
        // A reset must keep battery RAM as it was.
        assertArrayEquals(battery, state(a).copyOfRange(9 + 1024, 9 + 2048))
    }

    @Test
    fun romInsideZipOpens() {
        val zip = File(app.filesDir, "Pack.zip")
        ZipOutputStream(zip.outputStream()).use {
            // A text entry comes first, so the ROM is not simply the zip's first entry.
            it.putNextEntry(ZipEntry("readme.txt"))
            it.write("hello".toByteArray())
            it.putNextEntry(ZipEntry("roms/Zipped Game.nes"))
            it.write(romBytes)
        }
        val a = start(zip.path).get()
        assertFalse(a.isFinishing)
        // The nested entry's folder is dropped from the resolved file name.
        assertEquals("Zipped Game.nes", a.resolvedRomFile.name)
        assertArrayEquals(romBytes, a.romData)
        runsFor(a, 3)
    }

    @Test
    fun customisedControlsAreSavedAndReset() {
        val a = start(rom().path).get()
        val custom = GamepadLayoutConfig(dpadOffsetX = 40f, actionOffsetY = -25f, buttonScale = 1.2f, buttonOpacity = 0.6f)
        val editing = mutableStateOf(true)
        // Saving persists the layout and closes the editor.
        SaveGamepadConfigAction(a, mutableStateOf(custom), editing)()
        assertFalse(editing.value)
        assertEquals(custom, GamepadPreferences.loadConfig(app))

        val config = mutableStateOf(custom)
        // Reset returns both the on-screen state and the stored layout to the defaults.
        ResetGamepadConfigAction(a, config)()
        assertEquals(GamepadLayoutConfig(), config.value)
        assertEquals(GamepadLayoutConfig(), GamepadPreferences.loadConfig(app))
    }

    @Test
    fun dPadPressesWhereItsArrowsAreDrawnAndTheEditorLetsGoAndMovesEachCluster() {
        val phone = Phone(start(rom().path))
        val a = phone.activity as NativeEmulatorActivity
        // The drawn left arrow, and the up arrow 10 dp below its middle (as near the pad's centre
        // as a touch on the down arrow 10 dp above its middle, which presses down).
        val left = phone.centreOf("\u25c0")
        // 10 dp becomes pixels through the display density.
        val up = phone.centreOf("\u25b2") + Offset(0f, 10 * a.resources.displayMetrics.density)
        for ((at, bit) in listOf(left to GamepadButton.DPAD_LEFT, up to GamepadButton.DPAD_UP)) {
            phone.touch(ACTION_DOWN, at)
            // A press sets only that arrow's bit in the input state.
            assertEquals(bit, a.inputState.intValue)
            phone.touch(ACTION_UP, at)
            assertEquals(0, a.inputState.intValue)
        }

        // Left held while the controls editor opens is let go.
        phone.touch(ACTION_DOWN, left).tap("MENU").tap("Controls")
        assertEquals(0, a.inputState.intValue)
        phone.touch(ACTION_UP, left)

        // Each cluster follows the finger over 150 px, less the touch slop.
        for (label in listOf("D-PAD (DRAG)", "BUTTONS (DRAG)", "SELECT / START (DRAG)")) assertTrue(label, phone.dragUp(label) > 120)
    }

    @Test
    fun snesStateLoadsThroughTheRenderThreadAndGbaBatteryRamSurvivesARestart() {
        val snes = start(rom("Test Game.sfc").path, "snes").get()
        runsFor(snes, 5)
        // The console name picks the core type.
        assertEquals(EmulatorSurfaceView.CoreType.SNES, snes.surfaceView.coreType)
        val path = File(app.filesDir, "snes.state").path
        assertTrue(snes.surfaceView.saveState(path))
        val savedFrame = frameOf(File(path).readBytes())
        runsFor(snes, 20)
        // The load goes through the running emulator, so the frame count returns to near the saved
        // one.
        assertTrue(snes.surfaceView.loadState(path))
        assertTrue(frameOf(state(snes)) - savedFrame in 0..10)

        val gbaRom = rom("Test Game.gba")
        val gba = start(gbaRom.path, "gba")
        assertEquals(EmulatorSurfaceView.CoreType.GBA, gba.get().surfaceView.coreType)
        TouchInputCallback(gba.get())(0x100) // A writes the game's battery RAM
        runsFor(gba.get(), 10)
        // Exiting writes the battery RAM to saves/Test Game.srm.
        exit(gba)
        val battery = File(app.filesDir, "saves/Test Game.srm").readBytes()
        // Any non-zero byte shows that holding A wrote to battery RAM.
        assertTrue(battery.any { it.toInt() != 0 })
        // With the auto-save gone, the next start can only get battery RAM from the .srm file.
        File(app.filesDir, "saves/Test Game_auto.state").delete()

        val again = start(gbaRom.path, "gba").get()
        // Battery RAM after the restart equals what was written at exit.
        assertArrayEquals(battery, state(again).copyOfRange(9 + 1024, 9 + 2048))
    }

    @Test
    fun missingRomFinishes() {
        // A ROM path that names no file makes the screen finish at once.
        assertTrue(start(File(app.filesDir, "missing.nes").path).get().isFinishing)
    }
}

/*
 * Runs a PS2 game on the NativeApp core inside a Compose screen. onCreate reads the intent and
 * prepares the disc on the IO dispatcher; for a .zip or .7z, the first disc image is unpacked into
 * the cache while progress text is reported. The result goes back to the main thread, and the game
 * surface boots the VM on its first surfaceChanged. After boot, three coroutines run side by side
 * on lifecycleScope: enablePad2Retry, a rewind snapshot every second into core slots 10 to 19, and
 * a 16 ms loop that copies a netplay host's player-2 bits onto pad 2. The auto-save goes through
 * core slot 1 and autoSaveFile, and onPause writes it before pausing. The composables below draw
 * the pad, shoulder buttons, toolbar and dialogs from the activity's mutable states.
 */
package com.evneza.app.emulator

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.lifecycleScope
import com.evneza.app.auth.AuthManager
import com.evneza.app.network.PresenceManager
import com.evneza.app.subscription.SubscriptionDialog
import com.evneza.app.subscription.SubscriptionManager
import com.evneza.app.ui.GamepadLayoutConfig
import com.evneza.app.ui.GamepadPreferences
import com.evneza.app.ui.accentOrange
import java.io.File
import java.util.Locale
import java.util.zip.ZipFile
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.iefriends.pcsx2v2.NativeApp
import org.apache.commons.compress.archivers.sevenz.SevenZFile

/**
 * The PS2 screen. The disc is prepared in the background (a .zip or .7z is unpacked) under a
 * progress screen; the core's VM boots once its surface is laid out and resumes from the
 * auto-save. The PS2 pad, the shoulder buttons and a small toolbar (menu, fast-forward, rewind,
 * multiplayer) are drawn over it; the in-game menu is the one of the other emulators.
 */
class Ps2EmulatorActivity : ComponentActivity() {

    internal val TAG = "Ps2EmulatorActivity"

    /**
     * Both managers are created in onCreate before setContent, so the screen and feedRemotePad can
     * read them. onDestroy disconnects and releases them.
     */
    internal lateinit var netplayManager: NetplayManager
    internal lateinit var gamepadManager: GamepadInputManager
    /**
     * The disc actually booted, which is the unpacked image when an archive was launched. startVm,
     * restartEmulator and exitAndSave read it, so it must be assigned before the surface reaches
     * surfaceChanged.
     */
    internal lateinit var resolvedRomFile: File
    internal lateinit var userSaveFile: File
    internal lateinit var autoSaveFile: File
    internal var gameTitle = ""
    /**
     * An optional state file from the intent. When it is present, startVm loads it instead of the
     * auto-save.
     */
    private var loadStatePath: String? = null

    /**
     * Ps2Screen reads these states. The progress text shows while isPreparingRom is true and
     * isEngineReady is false. The game surface and its controls are composed only once
     * isEngineReady is true.
     */
    internal val isPreparingRom = mutableStateOf(true)
    internal val isEngineReady = mutableStateOf(false)
    internal val preparingRomProgress = mutableStateOf("Preparing PS2 disc...")
    internal val showFps = mutableStateOf(true)
    internal val fpsState = mutableStateOf("")
    internal val isFastForward = mutableStateOf(false)
    internal val isRewinding = mutableStateOf(false)
    /**
     * The runnable is posted on the main looper. onDestroy removes its callbacks so it does not
     * outlive the activity.
     */
    internal val statsHandler = Handler(Looper.getMainLooper())
    internal val statsRunnable = StatsRunnable(this)

    // Screen states, handed to the action classes
    internal val showMenuDialog = mutableStateOf(false)
    /**
     * onResume leaves the VM paused while any of these flags is true.
     */
    internal val showMultiplayerDialog = mutableStateOf(false)
    internal val showSubscriptionDialog = mutableStateOf(false)
    internal val isCustomizeControlsMode = mutableStateOf(false)
    internal val userSaveExists = mutableStateOf(false)
    /**
     * Loaded from GamepadPreferences in onCreate. The overlay and the customize toolbar read it on
     * each recomposition.
     */
    internal val gamepadConfig = mutableStateOf(GamepadLayoutConfig())

    /**
     * vmStarted turns true only after runVMThread succeeds. The lifecycle callbacks check it so
     * that nothing calls into a core that never booted. captureRewindSlots reads vmPaused, and
     * surfaceLost marks a surface destroyed while the VM runs.
     */
    private var vmStarted = false
    private var vmPaused = false
    private var surfaceLost = false
    /**
     * The netplay client's current input mask. Each change sends the whole mask, not a delta.
     */
    private var clientBits = 0
    // Rewind snapshots, oldest first, in the core's slots 10 to 19
    private val rewindSlots = ArrayDeque<Int>()
    /**
     * The stepping coroutine started by startRewind. stopRewind cancels it.
     */
    private var rewindJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // A missing ROM_PATH gives File(""), which is not a file, so prepareDisc returns null for
        // it.
        val romFile = File(intent.getStringExtra("ROM_PATH").orEmpty())
        loadStatePath = intent.getStringExtra("LOAD_STATE_PATH")
        // A blank or missing GAME_TITLE falls back to the base file name, for example "game" for
        // game.iso.
        gameTitle = intent.getStringExtra("GAME_TITLE")?.takeIf { it.isNotBlank() } ?: romFile.nameWithoutExtension
        val saveDir = File(filesDir, "saves").apply { mkdirs() }
        // Both save files are named after the launched file. An archive therefore keeps its local
        // saves under the archive's base name, not the unpacked disc's.
        userSaveFile = File(saveDir, "${romFile.nameWithoutExtension}_user.savestate")
        autoSaveFile = File(saveDir, "${romFile.nameWithoutExtension}_auto.state")
        userSaveExists.value = userSaveFile.exists()
        gamepadConfig.value = GamepadPreferences.loadConfig(this)

        // The core is initialised with the app's files directory before any other NativeApp call
        // in this class.
        NativeApp.initialize(filesDir.absolutePath)
        gamepadManager = GamepadInputManager(this) {}
        netplayManager = NetplayManager(this, object : NetplaySurfaceReceiver {})
        SubscriptionManager.init(this)
        // checkStatus runs only for a signed-in user, after init has run.
        AuthManager.auth.currentUser?.let { SubscriptionManager.checkStatus(this, it.uid) }

        // Unpacking can take long, so it runs on the IO dispatcher. applyBootRom gets the result,
        // which may be null, on the main thread, where Compose states are written.
        lifecycleScope.launch(Dispatchers.IO) {
            val bootRom = prepareDisc(romFile)
            withContext(Dispatchers.Main) { applyBootRom(bootRom) }
        }
        // The callback is registered with this activity as owner, so it is removed together with
        // the activity's lifecycle.
        onBackPressedDispatcher.addCallback(this) {
            handleBackPress(this, isCustomizeControlsMode, gamepadConfig, showSubscriptionDialog, showMenuDialog, showMultiplayerDialog)
        }
        setContent { Ps2Screen(this) }
    }

    /** The disc image to boot: the file itself, or the first disc image in a .zip or .7z, unpacked. */
    private fun prepareDisc(file: File): File? {
        // Lowercasing with Locale.ROOT makes ".ZIP" match as well, and the result does not depend
        // on the device language.
        val name = file.name.lowercase(Locale.ROOT)
        // Anything that is not an existing .zip or .7z file is booted as it is, and a path that is
        // not a file gives null. For example, game.iso returns the same File, and a missing
        // game.zip returns null.
        if (!file.isFile || (!name.endsWith(".zip") && !name.endsWith(".7z"))) return file.takeIf { it.isFile }
        reportBootRomProgress("Unpacking ${file.name}...")
        // Each archive unpacks into its own cache folder, for example cache/unpacked_roms/game for
        // game.7z. Opening the output stream truncates the file, so the disc is rewritten on each
        // launch.
        val outDir = File(cacheDir, "unpacked_roms/${file.nameWithoutExtension}").apply { mkdirs() }
        // Only the first entry in archive order that matches counts, and any other disc images in
        // the archive are ignored.
        fun isDisc(entry: String) = DISC_EXTENSIONS.any { entry.lowercase(Locale.ROOT).endsWith(it) }
        return try {
            if (name.endsWith(".zip")) {
                // The first matching zip entry is streamed through unpack, and its stream is
                // closed afterwards. A zip with no disc entry makes firstOrNull return null, so
                // the whole call gives null.
                ZipFile(file).use { zip ->
                    zip.entries().asSequence().firstOrNull { !it.isDirectory && isDisc(it.name) }?.let { entry ->
                        zip.getInputStream(entry).use { input -> unpack(entry.name, entry.size, outDir) { buffer -> input.read(buffer) } }
                    }
                }
            } else {
                // 7z entries are read in order. nextEntry returns null at the end, which ends
                // generateSequence, and sevenZ.read reads the bytes of the current entry. The
                // matching entry must therefore be unpacked before the sequence moves on.
                SevenZFile(file).use { sevenZ ->
                    generateSequence { sevenZ.nextEntry }.firstOrNull { !it.isDirectory && isDisc(it.name) }
                        ?.let { unpack(it.name, it.size, outDir) { buffer -> sevenZ.read(buffer) } }
                }
            }
        } catch (e: Exception) {
            // A corrupt archive, a full disk or any other exception is logged and gives null, the
            // same result as finding no disc.
            Log.e(TAG, "Error unpacking ${file.name}: ${e.message}", e)
            null
        }
    }

    /**
     * Copies one entry through a reader callback that fills the buffer and returns the byte count,
     * so the same loop serves both a zip stream and a 7z file.
     */
    private fun unpack(entryName: String, size: Long, outDir: File, read: (ByteArray) -> Int): File {
        // Only the last path part of the entry is kept, so dir/game.iso is written as
        // outDir/game.iso.
        val out = File(outDir, File(entryName).name)
        // Reads 65,536 bytes (64 KiB) at a time.
        val buffer = ByteArray(1 shl 16)
        var copied = 0L
        // Starts below any real step, so the first chunk always reports.
        var shown = -1L
        out.outputStream().use { stream ->
            while (true) {
                val count = read(buffer)
                // A count of -1 at the end of the entry, or a count of 0, ends the copy.
                if (count <= 0) break
                stream.write(buffer, 0, count)
                copied += count
                // Percent when the archive tells the size, else megabytes
                val step = if (size > 0) copied * 100 / size else copied shr 20
                // Progress is reported only when the step changes. With a known size that means at
                // most 101 messages, however many chunks there are.
                if (step != shown) {
                    shown = step
                    reportBootRomProgress("Unpacking ${out.name}... " + if (size > 0) "$step%" else "$step MB")
                }
            }
        }
        return out
    }

    /**
     * The VM draws into this SurfaceView, and its callback ties boot and resume to the surface's
     * life.
     */
    internal fun createEmulatorSurfaceView(context: Context): SurfaceView = SurfaceView(context).apply {
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {}

            // surfaceChanged follows each surfaceCreated at least once, so the first call boots
            // the VM. If runVMThread fails, vmStarted stays false and the next surfaceChanged
            // tries again.
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                if (!vmStarted) {
                    startVm()
                } else if (surfaceLost) {
                    // Back from the background: the game goes on from the auto-save of onPause.
                    surfaceLost = false
                    lifecycleScope.launch { surfaceChangedFpsWait() }
                }
            }

            // Only marks the loss. The next surfaceChanged then runs surfaceChangedFpsWait instead
            // of booting again.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                surfaceLost = true
            }
        })
    }

    /**
     * Boots the core on resolvedRomFile and launches three coroutines that last as long as
     * lifecycleScope. It then loads the intent's state file, or the auto-save when none was
     * passed.
     */
    private fun startVm() {
        if (!NativeApp.runVMThread(resolvedRomFile.absolutePath)) {
            Log.e(TAG, "The core could not boot ${resolvedRomFile.path}")
            return
        }
        // Set only after a successful boot, so onPause, onResume and onDestroy never call into a
        // VM that did not start.
        vmStarted = true
        lifecycleScope.launch { enablePad2Retry() }
        lifecycleScope.launch { captureRewindSlots() }
        lifecycleScope.launch { feedRemotePad() }
        loadInitialState(this, loadStatePath?.let { File(it) } ?: autoSaveFile)
    }

    /**
     * The core writes its own slot file, which is then copied over the target. && stops at a
     * failed save, so an older slot file is never copied. Success also needs a non-empty copy; any
     * exception is logged and gives false.
     */
    internal fun performSaveState(slot: Int, file: File): Boolean = try {
        NativeApp.saveStateToSlot(slot) && File(NativeApp.getSaveStatePath(slot)).copyTo(file, overwrite = true).length() > 0
    } catch (e: Exception) {
        Log.e(TAG, "Saving slot $slot to $file failed", e)
        false
    }

    /**
     * Works the other way round from performSaveState: the file is copied over the slot file
     * first, then the core loads that slot. A missing source file throws in copyTo, which is
     * logged and returns false before the core is called.
     */
    internal fun performLoadState(slot: Int, file: File): Boolean = try {
        file.copyTo(File(NativeApp.getSaveStatePath(slot)), overwrite = true)
        NativeApp.loadStateFromSlot(slot)
    } catch (e: Exception) {
        Log.e(TAG, "Loading $file into slot $slot failed", e)
        false
    }

    /**
     * pauseVm and resumeVm keep vmPaused in step with the core, and captureRewindSlots skips its
     * seconds while it is true.
     */
    internal fun pauseVm() {
        vmPaused = true
        NativeApp.pause()
    }

    internal fun resumeVm() {
        vmPaused = false
        NativeApp.resume()
    }

    /**
     * Rewind snapshots belong to the previous run, so they are dropped before the core reboots on
     * the same disc. captureRewindSlots keeps running and refills slots 10 to 19. enablePad2Retry
     * is launched again only if the reboot succeeds.
     */
    internal fun restartEmulator() {
        stopRewind()
        rewindSlots.clear()
        if (NativeApp.runVMThread(resolvedRomFile.absolutePath)) lifecycleScope.launch { enablePad2Retry() }
    }

    /** Saves the auto-save (synced to the cloud for a subscriber), then leaves. */
    internal fun exitAndSave() {
        // Only a started VM is saved. The cloud sync runs only after a successful save, with a
        // signed-in user and isSubscribed true, and it is keyed on the booted disc's base name and
        // "ps2".
        if (vmStarted && performSaveState(1, autoSaveFile)) {
            val user = AuthManager.auth.currentUser
            if (user != null && SubscriptionManager.isSubscribed.value) {
                CloudSaveManager.autoSyncSaveOnExit(user.uid, user.email, resolvedRomFile.nameWithoutExtension, "ps2", autoSaveFile)
            }
        }
        // finishAfterSave is launched whether or not the save succeeded.
        lifecycleScope.launch { finishAfterSave() }
    }

    /**
     * The flag is flipped first, so the core always receives the new value.
     */
    internal fun toggleFastForward() {
        isFastForward.value = !isFastForward.value
        NativeApp.setFastForward(isFastForward.value)
    }

    /**
     * Takes one snapshot per second while play runs; a second skipped for rewinding or pausing
     * does not advance the rotation. next cycles from 0 to 9, so the slot goes from 10 to 19.
     * Removing a slot before addLast moves an overwritten slot to the newest end. After 12
     * captures, next is 2 and the deque is 12 to 19, then 10, 11.
     */
    private suspend fun captureRewindSlots() {
        var next = 0
        while (true) {
            delay(1000L)
            if (isRewinding.value || vmPaused) continue
            val slot = 10 + next
            // A failed save leaves next unchanged, so the same slot is tried again a second later.
            if (NativeApp.saveStateToSlot(slot)) {
                rewindSlots.remove(slot)
                rewindSlots.addLast(slot)
                next = (next + 1) % 10
            }
        }
    }

    /** Steps back through the snapshots, newest first, until released or none are left. */
    internal fun startRewind() {
        // A second press while already rewinding is ignored.
        if (isRewinding.value) return
        isRewinding.value = true
        rewindJob = lifecycleScope.launch {
            // removeLast takes the newest snapshot and never puts it back, so each step uses one
            // up. At 300 ms per step, ten snapshots take about 3 s to walk back through roughly 10
            // s of play. Both coroutines run on lifecycleScope's main dispatcher. Once the deque
            // is empty the loop ends, but isRewinding stays true until stopRewind, so capture
            // stays off.
            while (rewindSlots.isNotEmpty()) {
                val slot = rewindSlots.removeLast()
                loadRewindSlot(this@Ps2EmulatorActivity, slot, rewindSlots.size)
                delay(300L)
            }
        }
    }

    /**
     * Cancellation takes effect at the next suspension point, such as the 300 ms delay. Clearing
     * the flag lets capture resume on its next second.
     */
    internal fun stopRewind() {
        rewindJob?.cancel()
        isRewinding.value = false
    }

    /**
     * Pad 0 is the local player, and digital buttons are sent at full value 255.
     */
    internal fun handleButtonAction(button: Int, pressed: Boolean) = NativeApp.setPadButton(0, button, 255, pressed)

    internal fun handleStickL(x: Float, y: Float) = stick(x, y, Ps2ButtonConstants.L_STICK_UP, Ps2ButtonConstants.L_STICK_RIGHT, Ps2ButtonConstants.L_STICK_DOWN, Ps2ButtonConstants.L_STICK_LEFT)

    internal fun handleStickR(x: Float, y: Float) = stick(x, y, Ps2ButtonConstants.R_STICK_UP, Ps2ButtonConstants.R_STICK_RIGHT, Ps2ButtonConstants.R_STICK_DOWN, Ps2ButtonConstants.R_STICK_LEFT)

    // Each direction is a key whose range (0 to 255) is how far the stick leans that way
    private fun stick(x: Float, y: Float, up: Int, right: Int, down: Int, left: Int) {
        // For example, x = 0.6 and y = -0.8 (up-right) give up 0.8 → 204 pressed and right 0.6 →
        // 153 pressed. Down and left lean negative, so they get 0 and are released. Leans beyond 1
        // clamp to 255. All four keys are sent on every call, so the opposite direction is always
        // released.
        listOf(up to -y, right to x, down to y, left to -x).forEach { (key, lean) ->
            NativeApp.setPadButton(0, key, (lean.coerceIn(0f, 1f) * 255).roundToInt(), lean > 0f)
        }
    }

    /** Netplay client: the button joins the input bits sent to the host. */
    internal fun handleClientButtonAction(button: Int, pressed: Boolean) {
        // A button with no netplay bit is dropped.
        val bit = NETPLAY_BITS[button] ?: return
        // Only this button's bit is set or cleared, and the full mask goes out each time.
        clientBits = if (pressed) clientBits or bit else clientBits and bit.inv()
        netplayManager.sendClientInput(clientBits)
    }

    /** Netplay client: a stick sends the directions it leans more than halfway. */
    internal fun handleClientAnalogMove(isRight: Boolean, x: Float, y: Float) {
        // Negative y means up. For example, x = 0.7 and y = -0.2 set RIGHT and clear UP, DOWN and
        // LEFT. All four bits of the stick are written on every call, so a centred stick clears
        // them all, while the other stick's bits stay as they were.
        val bits = if (isRight) {
            listOf(Ps2NetplayBits.R_STICK_UP to (y < -0.5f), Ps2NetplayBits.R_STICK_DOWN to (y > 0.5f), Ps2NetplayBits.R_STICK_LEFT to (x < -0.5f), Ps2NetplayBits.R_STICK_RIGHT to (x > 0.5f))
        } else {
            listOf(Ps2NetplayBits.L_STICK_UP to (y < -0.5f), Ps2NetplayBits.L_STICK_DOWN to (y > 0.5f), Ps2NetplayBits.L_STICK_LEFT to (x < -0.5f), Ps2NetplayBits.L_STICK_RIGHT to (x > 0.5f))
        }
        bits.forEach { (bit, on) -> clientBits = if (on) clientBits or bit else clientBits and bit.inv() }
        netplayManager.sendClientInput(clientBits)
    }

    /** Netplay host: player 2's input bits drive pad 2. */
    private suspend fun feedRemotePad() {
        // Polls every 16 ms, roughly 60 times a second, and sends only the keys whose bit changed.
        // With last = 0b0101 and bits = 0b0110, the xor is 0b0011: bit 0 is released, bit 1 is
        // pressed and bit 2 is left alone.
        var last = 0
        while (true) {
            delay(16L)
            // Index 1 is player 2's entry. Outside the host role the mask is 0, so any pad-2 keys
            // still held are released on the next tick.
            val bits = if (netplayManager.role.value == NetplayRole.HOST) netplayManager.getRemotePlayerInputs()[1] else 0
            NETPLAY_BITS.forEach { (key, bit) ->
                if ((bits xor last) and bit != 0) NativeApp.setPadButton(1, key, 255, bits and bit != 0)
            }
            last = bits
        }
    }

    override fun onResume() {
        super.onResume()
        // Tell the presence manager what game is played (GAME_ID is the disc's file name)
        PresenceManager.setCurrentGame(intent.getStringExtra("GAME_ID") ?: gameTitle, gameTitle, "ps2")
        // The VM resumes only when no dialog and no controls editor is open.
        if (vmStarted && !showMenuDialog.value && !showMultiplayerDialog.value && !showSubscriptionDialog.value && !isCustomizeControlsMode.value) {
            resumeVm()
        }
    }

    /**
     * The auto-save is written before pausing, to slot 1 and autoSaveFile. These are the slot and
     * file that exitAndSave uses and that startVm loads by default.
     */
    override fun onPause() {
        super.onPause()
        PresenceManager.clearCurrentGame()
        if (vmStarted) {
            performSaveState(1, autoSaveFile)
            pauseVm()
        }
    }

    /**
     * Stops the stats updates and the rewind stepping first, then drops netplay and input. The
     * core is shut down last, and only if it started.
     */
    override fun onDestroy() {
        statsHandler.removeCallbacks(statsRunnable)
        stopRewind()
        netplayManager.disconnect()
        gamepadManager.release()
        if (vmStarted) NativeApp.shutdown()
        super.onDestroy()
    }

    companion object {
        /**
         * These are matched with endsWith against lowercased entry names.
         */
        private val DISC_EXTENSIONS = listOf(".iso", ".bin", ".img", ".chd", ".cso")

        // PS2 key code to netplay input bit
        private val NETPLAY_BITS = mapOf(
            Ps2ButtonConstants.CROSS to Ps2NetplayBits.CROSS, Ps2ButtonConstants.CIRCLE to Ps2NetplayBits.CIRCLE,
            Ps2ButtonConstants.SQUARE to Ps2NetplayBits.SQUARE, Ps2ButtonConstants.TRIANGLE to Ps2NetplayBits.TRIANGLE,
            Ps2ButtonConstants.DPAD_UP to Ps2NetplayBits.DPAD_UP, Ps2ButtonConstants.DPAD_DOWN to Ps2NetplayBits.DPAD_DOWN,
            Ps2ButtonConstants.DPAD_LEFT to Ps2NetplayBits.DPAD_LEFT, Ps2ButtonConstants.DPAD_RIGHT to Ps2NetplayBits.DPAD_RIGHT,
            Ps2ButtonConstants.L1 to Ps2NetplayBits.L1, Ps2ButtonConstants.R1 to Ps2NetplayBits.R1,
            Ps2ButtonConstants.L2 to Ps2NetplayBits.L2, Ps2ButtonConstants.R2 to Ps2NetplayBits.R2,
            Ps2ButtonConstants.L3 to Ps2NetplayBits.L3, Ps2ButtonConstants.R3 to Ps2NetplayBits.R3,
            Ps2ButtonConstants.START to Ps2NetplayBits.START, Ps2ButtonConstants.SELECT to Ps2NetplayBits.SELECT,
            Ps2ButtonConstants.L_STICK_UP to Ps2NetplayBits.L_STICK_UP, Ps2ButtonConstants.L_STICK_DOWN to Ps2NetplayBits.L_STICK_DOWN,
            Ps2ButtonConstants.L_STICK_LEFT to Ps2NetplayBits.L_STICK_LEFT, Ps2ButtonConstants.L_STICK_RIGHT to Ps2NetplayBits.L_STICK_RIGHT,
            Ps2ButtonConstants.R_STICK_UP to Ps2NetplayBits.R_STICK_UP, Ps2ButtonConstants.R_STICK_DOWN to Ps2NetplayBits.R_STICK_DOWN,
            Ps2ButtonConstants.R_STICK_LEFT to Ps2NetplayBits.R_STICK_LEFT, Ps2ButtonConstants.R_STICK_RIGHT to Ps2NetplayBits.R_STICK_RIGHT,
        )
    }
}

/** The screen: progress while the disc is prepared, then the game with its controls and dialogs. */
@Composable
private fun Ps2Screen(activity: Ps2EmulatorActivity) {
    // remember keeps one ButtonAction for the screen's lifetime, so the trigger buttons get the
    // same callback object on each recomposition.
    val buttonAction = remember { ButtonAction(activity, activity.isCustomizeControlsMode) }
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The AndroidView factory runs once per composition of this branch, so the surface and its
        // callback are created once while isEngineReady stays true.
        if (activity.isEngineReady.value) {
            AndroidView(factory = { activity.createEmulatorSurface(it) }, modifier = Modifier.fillMaxSize())
            Ps2VirtualGamepadOverlay(
                onButtonAction = buttonAction,
                onAnalogMove = AnalogStickHandler(activity, activity.isCustomizeControlsMode),
                config = activity.gamepadConfig.value,
                isEditMode = activity.isCustomizeControlsMode.value,
                onConfigChanged = GamepadConfigChangeHandler(activity.gamepadConfig)
            )
            // The shoulder buttons sit at both ends of the top row, with the toolbar between them.
            Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Ps2TriggerButtonTop("L2", Ps2ButtonConstants.L2, buttonAction)
                    Ps2TriggerButtonTop("L1", Ps2ButtonConstants.L1, buttonAction)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Ps2ToolbarButton("MENU", onClick = PauseForSaveMenuAction(activity, activity.userSaveExists, activity.showMenuDialog))
                    Ps2ToolbarButton("FF", activity.isFastForward.value, onClick = Ps2FastForwardToggleAction(activity))
                    // Held down, it rewinds; released, play goes on
                    Ps2ToolbarButton("REW", activity.isRewinding.value, Modifier.ps2ButtonTouch(0, {}) { _, down ->
                        if (down) Ps2RewindStartAction(activity)() else Ps2RewindStopAction(activity)()
                    })
                    // Lit while netplayManager reports a connection. The value is read only when
                    // the screen recomposes.
                    Ps2ToolbarButton("2P", activity.netplayManager.isConnected(), onClick = PauseForMultiplayerAction(activity, activity.showMultiplayerDialog))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Ps2TriggerButtonTop("R1", Ps2ButtonConstants.R1, buttonAction)
                    Ps2TriggerButtonTop("R2", Ps2ButtonConstants.R2, buttonAction)
                }
            }
            // FPS text shows only when it is enabled and not empty.
            if (activity.showFps.value && activity.fpsState.value.isNotEmpty()) {
                Text(activity.fpsState.value, color = Color(0xFF00E676), fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.TopStart).padding(start = 16.dp, top = 56.dp))
            }
            if (activity.isRewinding.value) {
                RewindHudBadge("REWINDING", Modifier.align(Alignment.TopCenter).padding(top = 60.dp))
            }
        } else if (activity.isPreparingRom.value) {
            // The progress is the text: an endless spinner would keep the frame clock busy.
            Text(activity.preparingRomProgress.value, color = accentOrange, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.Center))
        }

        // The controls editor is drawn over the game and the dialogs alike.
        if (activity.isCustomizeControlsMode.value) {
            CustomizeControlsToolbar(
                config = activity.gamepadConfig.value,
                onChange = GamepadConfigUpdateHandler(activity.gamepadConfig),
                onReset = ResetControlsAction(activity, activity.gamepadConfig),
                onSave = SaveControlsAction(activity, activity.gamepadConfig, activity.isCustomizeControlsMode)
            )
        }
        // Menu, multiplayer and subscription can open from one another. These are the same flags
        // onResume checks before resuming the VM.
        if (activity.showMenuDialog.value) {
            InGameMenuDialog(
                title = activity.gameTitle,
                subtitle = "PS2",
                hasSave = activity.userSaveExists.value,
                onResume = HideMenuAction(activity, activity.showMenuDialog),
                onSave = { activity.saveGameAction(activity.userSaveExists) },
                onReset = Ps2RestartGameAction(activity, activity.showMenuDialog),
                onLoad = { activity.loadGameAction(activity.showMenuDialog) },
                onSubscription = {
                    activity.showMenuDialog.value = false
                    activity.showSubscriptionDialog.value = true
                },
                onMultiplayer = ShowMultiplayerAction(activity.showMenuDialog, activity.showMultiplayerDialog),
                onCustomizeControls = CustomizeControlsAction(activity.showMenuDialog, activity.isCustomizeControlsMode),
                onExit = ExitAndSaveAction(activity),
                onCloudUpload = UploadSaveStateAction(activity, activity.showMenuDialog, activity.showSubscriptionDialog, activity.userSaveExists),
                onCloudLoad = Ps2FetchCloudSavesAction(activity, activity.showMenuDialog, activity.showSubscriptionDialog, activity.userSaveExists)
            )
        }
        if (activity.showMultiplayerDialog.value) {
            MultiplayerDialog(
                title = activity.gameTitle,
                subtitle = "PS2",
                manager = activity.netplayManager,
                gamepadInput = activity.gamepadManager,
                onDismiss = MultiplayerDismissAction(activity, activity.showMultiplayerDialog, activity.showMenuDialog)
            )
        }
        if (activity.showSubscriptionDialog.value) {
            SubscriptionDialog(
                onDismiss = SubscriptionDismissAction(activity, activity.showSubscriptionDialog, activity.showMenuDialog, activity.showMultiplayerDialog),
                onSubscribed = SubscriptionActivatedAction(activity, activity.showSubscriptionDialog)
            )
        }
    }
}

/** A toolbar button of the PS2 screen; lit while its mode is on. */
@Composable
private fun Ps2ToolbarButton(label: String, isOn: Boolean = false, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    // Without onClick the box is not clickable, so the REW button takes touches only through the
    // modifier passed in.
    Box(
        modifier = modifier.size(width = 48.dp, height = 34.dp).clip(RoundedCornerShape(8.dp))
            .background(if (isOn) Color(0x99F15A29) else Color(0x551E2430)).border(1.dp, if (isOn) Color(0xFFF15A29) else Color(0x66FFFFFF), RoundedCornerShape(8.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) { Text(text = label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Black) }
}

@Composable
fun Ps2VirtualGamepadOverlay(
    onButtonAction: (code: Int, isPressed: Boolean) -> Unit,
    onAnalogMove: (isRight: Boolean, pctX: Float, pctY: Float) -> Unit,
    config: GamepadLayoutConfig = GamepadLayoutConfig(),
    isEditMode: Boolean = false,
    onConfigChanged: (GamepadLayoutConfig) -> Unit = GamepadConfigIgnore
) {
    // The three groups are anchored to the bottom corners and the bottom centre, then shifted by
    // the config offsets in pixels. All groups share one scale and one opacity. In edit mode, each
    // drag handler runs for the whole drag. Each step adds dragAmount to the latest config and
    // reports a copy, so the caller must feed the new config back in.
    val latestConfig by rememberUpdatedState(config)
    // pointerInput(Unit) never restarts, so the drag lambdas read the config and callback through
    // these updated states instead of the values captured at first composition.
    val latestOnConfigChanged by rememberUpdatedState(onConfigChanged)
    // The offset lambdas run at layout and the graphicsLayer blocks at draw, so moving or
    // rescaling a group does not recompose its buttons.
    Box(modifier = Modifier.fillMaxSize()) {
        // [ BOTTOM-LEFT: D-PAD & L-STICK ]
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 16.dp, bottom = 16.dp)
                .offset { IntOffset(config.dpadOffsetX.roundToInt(), config.dpadOffsetY.roundToInt()) }
                .graphicsLayer { scaleX = config.buttonScale; scaleY = config.buttonScale; alpha = config.buttonOpacity }
                .then(if (isEditMode) Modifier.border(BorderStroke(2.dp, Color(0xFF38BDF8)), RoundedCornerShape(16.dp)).background(Color(0x3338BDF8), RoundedCornerShape(16.dp))
                .pointerInput(Unit) { detectDragGestures { change, dragAmount -> GamepadDpadDragHandler(latestOnConfigChanged, latestConfig)(change, dragAmount) } } else Modifier)
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (isEditMode) { Text(text = "DPAD / L-STICK (DRAG)", color = Color(0xFF38BDF8), fontSize = 9.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp)) }
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Bottom) {
                    // The D-pad and the left stick share one row, and the stick reports with
                    // isRight = false.
                    Ps2DPad(onButtonAction)
                    Ps2AnalogStick(label = "L") { pctX, pctY -> onAnalogMove(false, pctX, pctY) }
                }
            }
        }

        // [ BOTTOM-CENTER: SELECT / START ]
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 20.dp)
                .offset { IntOffset(config.startSelectOffsetX.roundToInt(), config.startSelectOffsetY.roundToInt()) }
                .graphicsLayer { scaleX = config.buttonScale; scaleY = config.buttonScale; alpha = config.buttonOpacity }
                .then(if (isEditMode) Modifier.border(BorderStroke(2.dp, Color(0xFFFBBF24)), RoundedCornerShape(14.dp)).background(Color(0x33FBBF24), RoundedCornerShape(14.dp))
                .pointerInput(Unit) { detectDragGestures { change, dragAmount -> GamepadStartSelectDragHandler(latestOnConfigChanged, latestConfig)(change, dragAmount) } } else Modifier)
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (isEditMode) { Text(text = "SELECT/START (DRAG)", color = Color(0xFFFBBF24), fontSize = 9.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 2.dp)) }
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // SELECT and START send their codes through the same callback as the other
                    // buttons.
                    Ps2CenterButton(label = "SELECT", btnCode = Ps2ButtonConstants.SELECT, onButtonAction = onButtonAction)
                    Ps2CenterButton(label = "START", btnCode = Ps2ButtonConstants.START, onButtonAction = onButtonAction)
                }
            }
        }

        // [ BOTTOM-RIGHT: FACE BUTTONS & R-STICK ]
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 16.dp)
                .offset { IntOffset(config.actionOffsetX.roundToInt(), config.actionOffsetY.roundToInt()) }
                .graphicsLayer { scaleX = config.buttonScale; scaleY = config.buttonScale; alpha = config.buttonOpacity }
                .then(if (isEditMode) Modifier.border(BorderStroke(2.dp, Color(0xFFF43F5E)), RoundedCornerShape(16.dp)).background(Color(0x33F43F5E), RoundedCornerShape(16.dp))
                .pointerInput(Unit) { detectDragGestures { change, dragAmount -> GamepadActionDragHandler(latestOnConfigChanged, latestConfig)(change, dragAmount) } } else Modifier)
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (isEditMode) { Text(text = "ACTIONS / R-STICK (DRAG)", color = Color(0xFFF43F5E), fontSize = 9.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 4.dp)) }
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Bottom) {
                    // The right stick reports with isRight = true.
                    Ps2AnalogStick(label = "R") { pctX, pctY -> onAnalogMove(true, pctX, pctY) }
                    Ps2FaceButtons(onButtonAction)
                }
            }
        }
    }
}

/**
 * The handler is keyed on btnCode, so it restarts only when the code changes. Every finished
 * gesture starts with one press and ends with one release for that code; the face buttons also
 * pulse while held. The visual state is set before the action is reported.
 */
fun Modifier.ps2ButtonTouch(btnCode: Int, onPressedChange: (Boolean) -> Unit, onButtonAction: (code: Int, isPressed: Boolean) -> Unit): Modifier = this.pointerInput(btnCode) {
    // A press registers even when another handler has already consumed the down event, and the
    // release fires only after the last finger lifts (see ps2ButtonTouchGesture).
    awaitEachGesture { ps2ButtonTouchGesture(onPressedChange, onButtonAction, btnCode) }
}

@Composable
fun Ps2TriggerButtonTop(label: String, btnCode: Int, onButtonAction: (Int, Boolean) -> Unit) {
    // Visual only: ps2ButtonTouch sets it before the action is reported, and the colours follow
    // it.
    var isPressed by remember { mutableStateOf(false) }
    Box(modifier = Modifier.size(width = 44.dp, height = 34.dp).clip(RoundedCornerShape(8.dp)).background(if (isPressed) Color(0x99F15A29) else Color(0x551E2430)).border(1.dp, if (isPressed) Color(0xFFF15A29) else Color(0x66FFFFFF), RoundedCornerShape(8.dp)).ps2ButtonTouch(btnCode, { p -> isPressed = p }, onButtonAction), contentAlignment = Alignment.Center) { Text(text = label, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Black) }
}

@Composable
fun Ps2CenterButton(label: String, btnCode: Int, onButtonAction: (Int, Boolean) -> Unit) {
    var isPressed by remember { mutableStateOf(false) }
    Box(modifier = Modifier.size(width = 62.dp, height = 28.dp).clip(RoundedCornerShape(14.dp)).background(if (isPressed) Color(0x99F15A29) else Color(0x44222634)).border(1.dp, if (isPressed) Color(0xFFF15A29) else Color(0x44FFFFFF), RoundedCornerShape(14.dp)).ps2ButtonTouch(btnCode, { p -> isPressed = p }, onButtonAction), contentAlignment = Alignment.Center) { Text(text = label, color = Color(0xFFD1D5DB), fontSize = 10.sp, fontWeight = FontWeight.Bold) }
}

@Composable
fun Ps2FaceButtons(onButtonAction: (Int, Boolean) -> Unit) {
    // The 150 dp box less 4 dp padding leaves 142 dp. The four 46 dp buttons sit at its edges in a
    // diamond.
    Box(modifier = Modifier.size(150.dp).padding(4.dp)) {
        Ps2ActionButton("\u25b3", Color(0xFF00E676), Ps2ButtonConstants.TRIANGLE, Modifier.align(Alignment.TopCenter), onButtonAction)
        Ps2ActionButton("\u25ef", Color(0xFFFF5252), Ps2ButtonConstants.CIRCLE, Modifier.align(Alignment.CenterEnd), onButtonAction)
        Ps2ActionButton("\u2715", Color(0xFF448AFF), Ps2ButtonConstants.CROSS, Modifier.align(Alignment.BottomCenter), onButtonAction)
        Ps2ActionButton("\u25a2", Color(0xFFFF4081), Ps2ButtonConstants.SQUARE, Modifier.align(Alignment.CenterStart), onButtonAction)
    }
}

@Composable
fun Ps2ActionButton(symbol: String, color: Color, btnCode: Int, modifier: Modifier = Modifier, onButtonAction: (Int, Boolean) -> Unit) {
    var isPressed by remember { mutableStateOf(false) }
    Box(modifier = modifier.size(46.dp).clip(CircleShape).background(if (isPressed) color.copy(alpha = 0.5f) else Color(0x551E2430)).border(1.5.dp, if (isPressed) color else color.copy(alpha = 0.8f), CircleShape).ps2ButtonTouch(btnCode, { p -> isPressed = p }, onButtonAction), contentAlignment = Alignment.Center) { Text(text = symbol, color = color, fontSize = 19.sp, fontWeight = FontWeight.Black) }
}

@Composable
fun Ps2DPad(onButtonAction: (Int, Boolean) -> Unit) {
    // Same diamond layout as the face buttons, with one code per direction.
    Box(modifier = Modifier.size(150.dp).padding(4.dp)) {
        Ps2DPadDirectionButton("\u25b2", Ps2ButtonConstants.DPAD_UP, Modifier.align(Alignment.TopCenter), onButtonAction)
        Ps2DPadDirectionButton("\u25b6", Ps2ButtonConstants.DPAD_RIGHT, Modifier.align(Alignment.CenterEnd), onButtonAction)
        Ps2DPadDirectionButton("\u25bc", Ps2ButtonConstants.DPAD_DOWN, Modifier.align(Alignment.BottomCenter), onButtonAction)
        Ps2DPadDirectionButton("\u25c0", Ps2ButtonConstants.DPAD_LEFT, Modifier.align(Alignment.CenterStart), onButtonAction)
    }
}

@Composable
fun Ps2DPadDirectionButton(label: String, btnCode: Int, modifier: Modifier = Modifier, onButtonAction: (Int, Boolean) -> Unit) {
    var isPressed by remember { mutableStateOf(false) }
    Box(modifier = modifier.size(46.dp).clip(RoundedCornerShape(8.dp)).background(if (isPressed) Color(0x99F15A29) else Color(0x551E2430)).border(1.dp, if (isPressed) Color(0xFFF15A29) else Color(0x55FFFFFF), RoundedCornerShape(8.dp)).ps2ButtonTouch(btnCode, { p -> isPressed = p }, onButtonAction), contentAlignment = Alignment.Center) { Text(text = label, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black) }
}

@Composable
fun Ps2AnalogStick(label: String, onMove: (pctX: Float, pctY: Float) -> Unit) {
    // The radius is (110 - 46) / 2 = 32 dp, which is 88 px at a density of 2.75. It is handed to
    // the drag handler together with the offset states.
    val baseSize = 110.dp; val thumbSize = 46.dp; val radiusPx = with(LocalDensity.current) { ((baseSize / 2f) - (thumbSize / 2f)).toPx() }
    val offsetXState = remember { mutableStateOf(0f) }; val offsetYState = remember { mutableStateOf(0f) }; val offsetX by offsetXState; val offsetY by offsetYState
    // The handlers write offsetXState and offsetYState, and the thumb is drawn at that offset from
    // the centre. Drag end and drag cancel each have their own handler.
    Box(modifier = Modifier.size(baseSize).clip(CircleShape).background(Color(0x331E2430)).border(1.dp, Color(0x55FFFFFF), CircleShape).pointerInput(Unit) { detectDragGestures(onDragStart = AnalogStickIgnoreOffset, onDragEnd = AnalogStickCenterOnRelease(onMove, offsetXState, offsetYState), onDragCancel = AnalogStickCenterOnCancel(onMove, offsetXState, offsetYState), onDrag = AnalogStickDragHandler(radiusPx, onMove, offsetXState, offsetYState)) }, contentAlignment = Alignment.Center) { Box(modifier = Modifier.offset { IntOffset(offsetX.roundToInt(), offsetY.roundToInt()) }.size(thumbSize).clip(CircleShape).background(Color(0x88444444)).border(1.dp, Color(0xAAFFFFFF), CircleShape), contentAlignment = Alignment.Center) { Text(text = label, color = Color(0xAAFFFFFF), fontSize = 14.sp, fontWeight = FontWeight.Bold) } }
}

/**
 * A pill-shaped label with a dot, shown at the top centre while rewinding.
 */
@Composable
fun RewindHudBadge(text: String, modifier: Modifier = Modifier) { Box(modifier = modifier.clip(RoundedCornerShape(20.dp)).background(Color(0xEE1A092E)).border(BorderStroke(1.5.dp, Color(0xFFE040FB)), RoundedCornerShape(20.dp)).padding(horizontal = 16.dp, vertical = 7.dp), contentAlignment = Alignment.Center) { Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) { Box(modifier = Modifier.size(8.dp).clip(CircleShape).background(Color(0xFFE040FB))); Text(text = text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp) } } }

/*
 * Runs one emulator session and draws its on-screen controls and dialogs. onCreate reads the ROM
 * path from the intent and unpacks a zip or 7z archive into the cache when needed. It then derives
 * a title and per-ROM save file names, builds the gamepad, surface and netplay objects, starts the
 * core with a chosen save state, and sets a Compose tree whose callbacks are small action classes
 * that get this activity and the shared dialog flags. The lifecycle methods write the auto-save
 * state on pause and destroy, resume emulation unless the user paused it, and report the current
 * game to PresenceManager. The cheat list is shared state: it is kept on disk as JSON,
 * synchronized over netplay, and loaded into numbered core slots.
 */
package com.evneza.app.emulator

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.evneza.app.auth.AuthManager
import com.evneza.app.network.PresenceManager
import com.evneza.app.subscription.SubscriptionDialog
import com.evneza.app.subscription.SubscriptionManager
import com.evneza.app.ui.GamepadPreferences
import com.evneza.app.ui.VirtualGamepadOverlay
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.apache.commons.compress.archivers.sevenz.SevenZFile
import java.io.File
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Most fields are internal lateinit because the action classes built in setContent read them. Any
 * code that can run before onCreate assigns them, or after an early finish(), checks isInitialized
 * first.
 */
class NativeEmulatorActivity : ComponentActivity() {

    private val TAG = "NativeEmulatorActivity"

    /**
     * Holds the whole ROM file in memory. It is filled once in onCreate and handed to startGame
     * along with the file path.
     */
    internal lateinit var romData: ByteArray
    /**
     * Points to the playable file: either the path from the intent, or the ROM extracted from an
     * archive. Its base name keys every save, cheat and cache file.
     */
    internal lateinit var resolvedRomFile: File
    internal lateinit var surfaceView: EmulatorSurfaceView
    internal lateinit var netplayManager: NetplayManager
    internal lateinit var gamepadManager: GamepadInputManager
    /**
     * Manual save slot. It is written by the menu's save action, and its non-empty existence
     * drives the menu's hasSave flag.
     */
    internal lateinit var userSaveFile: File
    /**
     * Stored next to the state files as "<base>_cheats.json". It is read once at start and
     * rewritten by saveCheats after every change.
     */
    private lateinit var cheatsFile: File

    /**
     * Written on every onPause and onDestroy. In onCreate it is used as the starting state only
     * when it is non-empty and no explicit state path is given.
     */
    internal lateinit var autoSaveFile: File
    internal var gameTitle: String = ""
    private var currentConsole: String? = null
    /**
     * Set by the action classes when the user pauses from the UI. onResume leaves emulation paused
     * while this is true.
     */
    internal var isPausedByUser = false

    // Unified Hardware Input State shared between Compose UI and EmulatorSurfaceView
    internal val inputState = mutableIntStateOf(0)

    // Cheats list, persisted as JSON
    internal val cheatsList = mutableStateListOf<CheatItem>()
    internal val gson = Gson()

    /**
     * Keeps the screen on and hides the system bars, which a swipe brings back briefly. Any
     * failure is only logged so the game still starts. It runs again in onResume and whenever
     * focus returns, because the bars come back after dialogs or app switches.
     */
    private fun setupImmersiveMode() {
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            val windowInsetsController =
                WindowCompat.getInsetsController(window, window.decorView)
            windowInsetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        } catch (e: Exception) {
            Log.w(TAG, "Error setting immersive mode: ${e.message}")
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) setupImmersiveMode()
    }

    /**
     * The order matters here. The ROM must be resolved before the save names, which use its base
     * name. cheatsFile must be set before loadSavedCheats. surfaceView must exist before
     * NetplayManager, which takes it. startGame must run before the Compose tree is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupImmersiveMode()

        // All launch options come from intent extras. Only ROM_PATH is required. CONSOLE and
        // LOAD_STATE_PATH may be null.
        val romPath = intent.getStringExtra("ROM_PATH")
        val console = intent.getStringExtra("CONSOLE")
        currentConsole = console
        val loadStatePath = intent.getStringExtra("LOAD_STATE_PATH")

        // A missing path or file ends the activity at once. Every lateinit field stays unset,
        // which is why the lifecycle methods guard with isInitialized.
        if (romPath == null || !File(romPath).exists()) {
            Log.e(TAG, "ROM path is missing or file does not exist: $romPath")
            finish()
            return
        }

        val initialFile = File(romPath)
        // Plain ROM files come back unchanged. An archive gives its first ROM entry, or the
        // archive itself if none matches.
        val resolvedFile = resolveRomFile(initialFile)
        if (resolvedFile == null || !resolvedFile.exists()) {
            Log.e(TAG, "Failed to resolve ROM file from: $romPath")
            finish()
            return
        }
        resolvedRomFile = resolvedFile

        // Determine the game title
        val intentTitle = intent.getStringExtra("GAME_TITLE")?.trim()
        // A non-blank GAME_TITLE extra wins. Otherwise the file name is cleaned: for example,
        // "Super_Game (USA) [!]" loses "(USA)" and "[!]", the underscore becomes a space, and
        // trimming gives "Super Game".
        gameTitle = if (!intentTitle.isNullOrBlank()) {
            intentTitle
        } else {
            val rawName = resolvedFile.nameWithoutExtension
            val cleanName =
                rawName.replace(Regex("\\(.*?\\)"), "").replace(Regex("\\[.*?]"), "")
                    .replace("_", " ")
                    .replace("-", " ")
                    .trim()
            // If the cleaning removes everything, as with "(USA)", the raw base name is used so
            // the title is never empty.
            if (cleanName.isEmpty()) resolvedFile.nameWithoutExtension else cleanName
        }

        // Setup save states directory
        val saveDir = File(filesDir, "saves")
        if (!saveDir.exists()) {
            saveDir.mkdirs()
        }
        // Files are keyed only by base name, so two ROMs with the same name in different folders
        // share the same saves and cheats.
        val baseName = resolvedRomFile.nameWithoutExtension
        autoSaveFile = File(saveDir, "${baseName}_auto.state")
        userSaveFile = File(saveDir, "${baseName}_user.savestate")
        cheatsFile = File(saveDir, "${baseName}_cheats.json")

        // Load saved cheats
        loadSavedCheats()

        // Instantiate manager
        gamepadManager = GamepadInputManager(this) {}

        // Instantiate embedded EmulatorSurfaceView
        surfaceView = EmulatorSurfaceView(this).apply {
            // Player 1's input bits are the OR of the on-screen touch bits and the physical
            // controller bits, so both can press buttons together. For example, touch A as 0x1 and
            // pad B as 0x2 give 0x3.
            setInputStateProvider {
                inputState.intValue or gamepadManager.p1CombinedBits.intValue
            }
            // Player 2's input comes only from the gamepad manager's second-player bits. Touch
            // input never reaches it.
            setPlayer2InputStateProvider {
                gamepadManager.p2CombinedBits.intValue
            }
        }

        // NetplayManager is given the surface view, and the view gets a reference back to it
        // below. The two point at each other after this block.
        netplayManager = NetplayManager(this, surfaceView).apply {
            // Gives netplay a JSON snapshot of the current cheats. toList copies the observable
            // list before it is serialized. Any serialization error sends an empty array instead.
            setActiveCheatsProvider {
                try {
                    gson.toJson(cheatsList.toList())
                } catch (e: Exception) {
                    "[]"
                }
            }
            // Cheats received from the host replace the local list completely. They are then saved
            // to this ROM's cheat file and reapplied to the core, so local cheats are overwritten.
            setOnCheatsReceived { json ->
                try {
                    val type = object : TypeToken<List<CheatItem>>() {}.type
                    val receivedCheats = gson.fromJson<List<CheatItem>>(json, type)
                    // Gson returns null for JSON like "null". In that case the local list is left
                    // untouched and no toast appears.
                    if (receivedCheats != null) {
                        cheatsList.clear()
                        cheatsList.addAll(receivedCheats)
                        saveCheats()
                        applyAllCheats()
                        Toast.makeText(
                            this@NativeEmulatorActivity,
                            "Cheats synchronized with Host!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing synchronized cheats: ${e.message}")
                }
            }
        }
        surfaceView.netplayManager = netplayManager

        // Load ROM bytes
        romData = resolvedRomFile.readBytes()

        // Battery Saves (.srm) file path
        val srmFile = File(saveDir, "$baseName.srm")

        // Determine which state to load
        val loadStatePathFinal = if (!loadStatePath.isNullOrEmpty() && File(loadStatePath).exists()) {
            // The state to load is chosen in order: an explicit LOAD_STATE_PATH that exists, then
            // a non-empty auto-save, then none, which means a cold boot. A path that is given but
            // missing falls through to the auto-save.
            loadStatePath
        } else if (autoSaveFile.exists() && autoSaveFile.length() > 0) {
            autoSaveFile.absolutePath
        } else {
            null
        }

        // Start core immediately
        surfaceView.startGame(
            resolvedRomFile.absolutePath,
            romData,
            loadStatePathFinal,
            srmFile.absolutePath,
            console
        )

        // Runs after startGame, with surfaceView now set, so the cheats loaded from disk are
        // pushed to the core before any UI appears.
        applyAllCheats()

        // Initialize subscription manager and fetch current subscription status
        SubscriptionManager.init(this)
        // The subscription status is checked only when a user is signed in. A guest still plays,
        // with only the init call made.
        AuthManager.auth.currentUser?.let { user ->
            SubscriptionManager.checkStatus(this, user.uid)
        }

        // Each flag lives in a remembered MutableState so it survives recomposition. The
        // by-delegates give the inline lambdas plain variables, while the same state objects are
        // passed to the action classes so both sides see every change.
        setContent {
            // Each flag is kept as a state object too, for the action classes that take them.
            val showMenuDialog = remember { mutableStateOf(false) }
            var showMenu by showMenuDialog
            val showCheatsDialog = remember { mutableStateOf(false) }
            var showCheats by showCheatsDialog
            val showMultiplayerDialog = remember { mutableStateOf(false) }
            var showMultiplayer by showMultiplayerDialog
            var showAlert by remember { mutableStateOf(false) }
            val showSubscriptionDialog = remember { mutableStateOf(false) }
            var showSubscription by showSubscriptionDialog
            val showResetConfirmDialog = remember { mutableStateOf(false) }
            // The user save counts as present only if the file exists and is non-empty, so a
            // zero-length file keeps the load option off.
            val userSaveExistsState = remember { mutableStateOf(userSaveFile.exists() && userSaveFile.length() > 0) }
            var userSaveExists by userSaveExistsState
            // This starts from the surface view's current fast-forward value. After that,
            // FastForwardToggleAction keeps both in step through this state.
            val fastForwardState = remember { mutableStateOf(surfaceView.isFastForward) }
            var isFastForward by fastForwardState
            val customizeControlsMode = remember { mutableStateOf(false) }
            var showControlsEditor by customizeControlsMode
            // The layout config is loaded from GamepadPreferences once per composition lifetime.
            // Edits change only this state until SaveGamepadConfigAction stores them.
            val gamepadConfigState = remember { mutableStateOf(GamepadPreferences.loadConfig(this@NativeEmulatorActivity)) }
            var gamepadConfig by gamepadConfigState
            val activity = this@NativeEmulatorActivity

            // Intercept physical back button: it closes the topmost overlay first; with nothing
            // open, it leaves with the auto-save (synced to the cloud for a subscriber).
            onBackPressedDispatcher.addCallback(
                this@NativeEmulatorActivity,
                onBackPressed = BackPressHandler(activity, console, showSubscriptionDialog, showMenuDialog, showCheatsDialog, customizeControlsMode, showMultiplayerDialog, showResetConfirmDialog, gamepadConfigState)
            )

            // Box children are layered in order: the game surface at the bottom, then the touch
            // overlay, the netplay badge, and any dialogs on top.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                AndroidView(
                    factory = SurfaceViewProvider(activity),
                    modifier = Modifier.fillMaxSize()
                )

                // Button presses go through TouchInputCallback and releases through
                // ClearInputBitsAction, which both act on the shared inputState. Visibility
                // follows the gamepad manager, which hides touch controls while a physical
                // controller is used and shows them again on screen touches.
                VirtualGamepadOverlay(
                    onButtonDown = TouchInputCallback(activity),
                    onButtonUp = ClearInputBitsAction(activity),
                    console = console,
                    isFastForward = isFastForward,
                    config = gamepadConfig,
                    isEditMode = showControlsEditor,
                    isVisible = gamepadManager.isTouchControlsVisible.value,
                    onConfigChanged = { gamepadConfig = it },
                    onRewindStart = RewindStartAction(activity),
                    onRewindStop = RewindStopAction(activity),
                    onFastForwardToggle = FastForwardToggleAction(activity, fastForwardState),
                    onMultiplayerClick = PauseAndShowMultiplayer(activity, showMultiplayerDialog),
                    onMenuClick = PauseMenuAction(activity, userSaveExistsState, showMenuDialog),
                    onResetClick = PauseAndShowResetConfirm(activity, showResetConfirmDialog)
                )

                // The badge appears only while netplay is connected. Tapping it opens the
                // multiplayer dialog without closing the connection.
                if (netplayManager.isConnected()) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 50.dp, end = 16.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xDD1B5E20))
                            .border(1.dp, Color(0xFF66BB6A), RoundedCornerShape(12.dp))
                            .clickable { showMultiplayer = true }
                            .padding(horizontal = 12.dp, vertical = 6.dp)
                    ) {
                        val role = netplayManager.role.value
                        // A host counts itself plus its peers: with two connected peers and a 40
                        // ms ping it shows "● 3 Players (Host) • 40ms". A client shows its
                        // assigned player number instead.
                        val playerText = if (role == NetplayRole.HOST) {
                            "● ${netplayManager.connectedPeers.size + 1} Players (Host) • ${netplayManager.pingMs.longValue}ms"
                        } else {
                            "● Player ${netplayManager.clientPlayerNumber.intValue} • ${netplayManager.pingMs.longValue}ms"
                        }
                        Text(
                            text = playerText,
                            color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold
                        )
                    }
                }

                // In edit mode the overlay lets controls be moved, and this toolbar offers reset
                // and save. Saving also turns off customizeControlsMode.
                if (showControlsEditor) {
                    CustomizeControlsToolbar(
                        config = gamepadConfig,
                        onChange = { gamepadConfig = it },
                        onReset = ResetGamepadConfigAction(activity, gamepadConfigState),
                        onSave = SaveGamepadConfigAction(activity, gamepadConfigState, customizeControlsMode)
                    )
                }

                // The menu hides while cheats, the controls editor or multiplayer are open, but
                // showMenu stays true. This brings the menu back when those panels close.
                if (showMenu && !showCheats && !showControlsEditor && !showMultiplayer) {
                    InGameMenuDialog(
                        title = resolvedRomFile.nameWithoutExtension,
                        subtitle = console ?: "RETRO",
                        hasSave = userSaveExists,
                        onResume = CloseMenuAndResumeAction(activity, showMenuDialog),
                        onSave = SaveStateAction(activity, userSaveExistsState),
                        onReset = RestartGameAction(activity, console, showMenuDialog),
                        onLoad = LoadStateAction(activity, showMenuDialog),
                        onSubscription = {
                            showMenu = false
                            showSubscription = true
                        },
                        onMultiplayer = ShowMultiplayerAction(showMenuDialog, showMultiplayerDialog),
                        onCheats = ShowCheatsAction(showCheatsDialog),
                        onCustomizeControls = CustomizeControlsAction(showMenuDialog, customizeControlsMode),
                        onExit = ExitGameAction(activity, console),
                        onCloudUpload = UploadSaveAction(activity, console, showMenuDialog, showSubscriptionDialog, userSaveExistsState),
                        onCloudLoad = FetchCloudSavesAction(activity, showMenuDialog, showSubscriptionDialog, userSaveExistsState),
                        onShowTouchControls = {
                            gamepadManager.onTouchScreen()
                        }
                    )
                }

                // Netplay / Multiplayer Room Overlay
                if (showMultiplayer) {
                    // Closing this dialog runs HideMultiplayerDialogAndResumeAction, which is
                    // given the other flags so it can decide whether to resume.
                    MultiplayerDialog(
                        title = resolvedRomFile.nameWithoutExtension,
                        subtitle = console ?: "RETRO",
                        manager = netplayManager,
                        gamepadInput = gamepadManager,
                        onDismiss = HideMultiplayerDialogAndResumeAction(activity, showMultiplayerDialog, showMenuDialog, showCheatsDialog, customizeControlsMode)
                    )
                }

                // Either way of dismissing the exit prompt resumes emulation only when no other
                // panel is open. Confirming calls finish(), and onPause and onDestroy then write
                // the auto-save.
                if (showAlert) {
                    AlertDialog(
                        onDismissRequest = {
                            showAlert = false
                            if (!showMenu && !showCheats && !showControlsEditor && !showMultiplayer) {
                                surfaceView.resumeEmulation()
                            }
                        },
                        confirmButton = {
                            TextButton(onClick = {
                                showAlert = false
                                finish()
                            }) {
                                Text(text = "Exit")
                            }
                        },
                        dismissButton = {
                            TextButton(onClick = {
                                showAlert = false
                                if (!showMenu && !showCheats && !showControlsEditor && !showMultiplayer) {
                                    surfaceView.resumeEmulation()
                                }
                            }) {
                                Text(text = "Cancel")
                            }
                        },
                        title = { Text(text = "Exit Game?") },
                        text = { Text(text = "Your progress will be saved automatically.") },
                        containerColor = Color(0xFF1E1E1E)
                    )
                }

                // Subscription dialog
                if (showSubscription) {
                    SubscriptionDialog(
                        onDismiss = HideSubscriptionDialogAndResumeAction(activity, showSubscriptionDialog, showMenuDialog, showCheatsDialog, customizeControlsMode, showMultiplayerDialog, showResetConfirmDialog),
                        onSubscribed = ShowCloudPassActiveAction(activity, showSubscriptionDialog)
                    )
                }

                // Cheats manager dialog
                if (showCheats) {
                    // Every add, toggle or delete handler gets the activity, so it can change
                    // cheatsList, save it and reapply it. The dialog shows the console name
                    // instead of the game title.
                    CheatsDialog(
                        title = console ?: "RETRO",
                        cheats = cheatsList,
                        onAdd = CheatAddHandler(activity),
                        onToggle = CheatToggleHandler(activity),
                        onDelete = CheatRemoveHandler(activity),
                        onDismiss = CheatsDialogDismissAction(showCheatsDialog)
                    )
                }

                // Restart confirmation of the overlay's reset button
                if (showResetConfirmDialog.value) {
                    // The restart prompt for the overlay's reset button. Cancelling or dismissing
                    // receives all the other panel flags to decide whether emulation resumes.
                    AlertDialog(
                        onDismissRequest = HideResetDialogAndResumeAction(activity, showResetConfirmDialog, showMenuDialog, showCheatsDialog, customizeControlsMode, showMultiplayerDialog),
                        confirmButton = { ResetGameButton(activity, console, showResetConfirmDialog)() },
                        dismissButton = { ResetCancelButton(activity, showResetConfirmDialog, showMenuDialog, showCheatsDialog, customizeControlsMode, showMultiplayerDialog)() },
                        title = { Text(text = "Restart Game?") },
                        text = { RestartMessageText(activity)() },
                        containerColor = Color(0xFF1E1E1E),
                        titleContentColor = Color.White
                    )
                }

            }
        }
    }

    /**
     * Replaces cheatsList with the saved file's contents. A missing file, a null parse result or
     * any read or parse error leaves the list as it was, normally empty at start.
     */
    private fun loadSavedCheats() {
        try {
            if (cheatsFile.exists()) {
                val json = cheatsFile.readText()
                val type = object : TypeToken<List<CheatItem>>() {}.type
                val savedCheats = gson.fromJson<List<CheatItem>>(json, type)
                if (savedCheats != null) {
                    cheatsList.clear()
                    cheatsList.addAll(savedCheats)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load cheats: ${e.message}")
        }
    }

    /**
     * Writes the whole list each time, overwriting the file. Errors are only logged, so the
     * in-memory list may then differ from the file.
     */
    internal fun saveCheats() {
        try {
            val json = gson.toJson(cheatsList.toList())
            cheatsFile.writeText(json)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save cheats: ${e.message}")
        }
    }

    /**
     * Rebuilds the core's cheat slots from scratch. Clearing them first means disabled or deleted
     * cheats do not stay active.
     */
    internal fun applyAllCheats() {
        // Callers may reach this before surfaceView is assigned. In that case it does nothing, and
        // onCreate calls it again after startGame.
        if (!::surfaceView.isInitialized) return
        surfaceView.resetCheats()
        // Slots are numbered in order across all enabled cheats, one slot per code line. Disabled
        // or blank cheats use no slot.
        var slot = 0
        cheatsList.forEach { item ->
            if (item.isEnabled && item.code.isNotBlank()) {
                // A cheat may hold several codes separated by newlines or '+'. For example,
                // "AAAA-1111+BBBB-2222" fills two consecutive slots. Empty pieces from repeated
                // separators are dropped.
                val lines = item.code.split(Regex("[\r\n+]+"))
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                lines.forEach { line ->
                    surfaceView.setCheat(slot, true, line)
                    slot++
                }
            }
        }
    }

    /**
     * Besides restoring immersive mode, this reports the current game to presence each time the
     * activity returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        setupImmersiveMode()
        // A pause the user chose in the menu survives switching apps. Only a pause caused by
        // onPause is undone automatically.
        if (::surfaceView.isInitialized && !isPausedByUser) {
            surfaceView.resumeEmulation()
        }
        // Tell presence manager what game we are playing
        val gameId = intent.getStringExtra("GAME_ID") ?: (if (::resolvedRomFile.isInitialized) resolvedRomFile.nameWithoutExtension else "retro_game")
        val gameTitle = intent.getStringExtra("GAME_TITLE") ?: (if (::resolvedRomFile.isInitialized) resolvedRomFile.nameWithoutExtension else "Retro Game")
        // With no CONSOLE extra, presence reports "nes".
        PresenceManager.setCurrentGame(gameId, gameTitle, currentConsole ?: "nes")
    }

    /**
     * Presence is cleared first. The auto-save is written before the core is paused so the state
     * matches the moment the activity left the foreground.
     */
    override fun onPause() {
        super.onPause()
        PresenceManager.clearCurrentGame()
        if (::surfaceView.isInitialized) {
            if (::autoSaveFile.isInitialized) {
                surfaceView.saveState(autoSaveFile.absolutePath)
            }
            surfaceView.pauseEmulation()
        }
    }

    /**
     * Controller key events the gamepad manager claims stop here. Anything it refuses, such as
     * ordinary keys, goes through normal dispatch, including the back-press callbacks.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Let the gamepad manager consume controller key events
        if (::gamepadManager.isInitialized && gamepadManager.handleKeyEvent(event)) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Analog stick and trigger motion goes to the gamepad manager in the same way. Unclaimed
     * events fall back to the default handling.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Let the gamepad manager consume analog motion events
        if (::gamepadManager.isInitialized && gamepadManager.handleGenericMotionEvent(event)) {
            return true
        }
        return super.dispatchGenericMotionEvent(event)
    }

    /**
     * Any touch tells the gamepad manager the screen is being used, which can bring back the touch
     * controls. The event is still passed on and not consumed.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Notify the gamepad manager of screen touches
        if (::gamepadManager.isInitialized) {
            gamepadManager.onTouchScreen()
        }
        return super.onTouchEvent(event)
    }

    /**
     * Teardown order: clear presence, release controller input, then disconnect netplay with
     * errors only logged. The auto-save is written before stopGame so the core still holds the
     * running state.
     */
    override fun onDestroy() {
        PresenceManager.clearCurrentGame()
        if (::gamepadManager.isInitialized) {
            gamepadManager.release()
        }
        if (::netplayManager.isInitialized) {
            try {
                netplayManager.disconnect()
            } catch (e: Exception) {
                Log.w(TAG, "Error disconnecting netplay on destroy: ${e.message}")
            }
        }
        if (::surfaceView.isInitialized) {
            if (::autoSaveFile.isInitialized) {
                surfaceView.saveState(autoSaveFile.absolutePath)
            }
            surfaceView.stopGame()
        }
        super.onDestroy()
    }

    /**
     * Returns the input file unless it is a .zip or .7z, checked case-insensitively. For an
     * archive it extracts the first entry whose name ends in a listed ROM extension and returns
     * that file. On no match or any error, the archive itself is returned.
     */
    private fun resolveRomFile(initialFile: File): File? {
        try {
            val fileName = initialFile.name.lowercase(Locale.ROOT)
            val isZip = fileName.endsWith(".zip")
            val is7z = fileName.endsWith(".7z")

            if (!isZip && !is7z) return initialFile

            val romExtensions = listOf(".nes", ".sfc", ".smc", ".gba", ".gb", ".gbc", ".bin", ".rom")
            // Each archive gets its own cache folder named after its base name. Extracted ROMs are
            // reused between launches.
            val outDir = File(cacheDir, "unpacked_roms/${initialFile.nameWithoutExtension}")
            if (!outDir.exists()) outDir.mkdirs()

            if (isZip) {
                ZipInputStream(initialFile.inputStream().buffered())
                    .use { zis ->
                        var entry: ZipEntry? = zis.nextEntry
                        while (entry != null) {
                            if (!entry.isDirectory) {
                                val entryLower = entry.name.lowercase(Locale.ROOT)
                                if (romExtensions.any { entryLower.endsWith(it) }) {
                                    // Only the entry's last path part is kept, so "roms/game.nes"
                                    // is written directly into outDir.
                                    val outFile = File(outDir, File(entry.name).name)
                                    // Extraction is skipped when a cached file of the same length
                                    // exists. A zip entry whose size is not recorded reports -1,
                                    // so it is written again.
                                    if (!outFile.exists() || outFile.length() != entry.size) {
                                        outFile.outputStream().use { fos ->
                                            zis.copyTo(fos)
                                        }
                                    }
                                    Log.i(TAG, "Extracted inner ROM from ZIP: ${outFile.absolutePath}")
                                    // Returning from inside use stops at the first matching entry
                                    // and still closes the stream. Later matching entries are
                                    // ignored.
                                    return outFile
                                }
                            }
                            entry = zis.nextEntry
                        }
                    }
            } else if (is7z) {
                // The 7z reader reads the current entry's bytes through its own read method, so
                // the data is copied in 8 KB chunks rather than with copyTo.
                SevenZFile(initialFile).use { sevenZFile ->
                    var entry = sevenZFile.nextEntry
                    while (entry != null) {
                        if (!entry.isDirectory) {
                            val entryLower = entry.name.lowercase(Locale.ROOT)
                            if (romExtensions.any { entryLower.endsWith(it) }) {
                                val outFile = File(outDir, File(entry.name).name)
                                if (!outFile.exists() || outFile.length() != entry.size) {
                                    outFile.outputStream().use { fos ->
                                        val buffer = ByteArray(8192)
                                        var read: Int
                                        // read returns the number of bytes read, or -1 at the
                                        // entry's end. The > 0 test stops the loop there.
                                        while (sevenZFile.read(buffer).also { read = it } > 0) {
                                            fos.write(buffer, 0, read)
                                        }
                                    }
                                }
                                Log.i(TAG, "Extracted inner ROM from 7Z: ${outFile.absolutePath}")
                                return outFile
                            }
                        }
                        entry = sevenZFile.nextEntry
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error extracting archive: ${e.message}", e)
        }
        // Reached for an archive with no matching entry or after an error. The caller then tries
        // to play the archive file itself.
        return initialFile
    }
}

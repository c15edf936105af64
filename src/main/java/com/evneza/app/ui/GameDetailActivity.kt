/*
 * Shows one game's detail screen from the Game passed in the intent, and either starts its
 * downloaded ROM in an emulator or downloads it first. onCreate reads the game, saves its cover
 * URL, registers a receiver for the download engine's completion broadcast, and sets Compose
 * content whose play callback goes to launchGame or startDownload. startDownload starts the engine
 * after a rewarded ad and stores the returned id in downloadId. The receiver matches broadcast ids
 * against that field and launches the game when the engine reports the task completed. downloadId
 * survives recreation through the saved instance state, and the receiver is unregistered in
 * onDestroy.
 */
package com.evneza.app.ui

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import com.evneza.app.ads.AdManager
import com.evneza.app.auth.AuthManager
import com.evneza.app.config.EvnezaConfig
import com.evneza.app.downloader.DownloadStatus
import com.evneza.app.downloader.EvnezaDownloadEngine
import com.evneza.app.downloader.GameDownloadTracker
import com.evneza.app.emulator.EmulatorActivity
import com.evneza.app.emulator.J2meGameManager
import com.evneza.app.emulator.NativeEmulatorActivity
import com.evneza.app.emulator.Ps2EmulatorActivity
import com.evneza.app.models.Game
import com.evneza.app.network.PresenceManager
import com.evneza.app.ui.responsive.ProvideScreenSpec
import com.evneza.app.ui.theme.AppTypography
import com.evneza.app.update.AppUpdateManager

class GameDetailActivity : ComponentActivity() {
    /**
     * -1 means this screen has started no download, and the receiver reacts to no broadcast while
     * it holds that value.
     */
    private var downloadId: Long = -1

    /**
     * Set in onCreate only once the intent's game is found, before the receiver is registered.
     */
    private var currentGame: Game? = null

    /**
     * The sign-in result's intent data, which may be null, is handed straight to AuthManager.
     */
    private val signInLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        AuthManager.onSignInResult(this, result.data)
    }

    private val downloadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent and a missing extra both come out as -1 and are ignored below.
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) ?: -1L
            if (id != -1L) {
                // Every finished id is reported to the tracker, including downloads this screen
                // did not start, so the tracker's state is updated before the ownership check.
                GameDownloadTracker.markDownloadFinished(id)
            }
            if (id == downloadId && id != -1L) {
                val game = currentGame
                // The engine's task, found by the file name rule of launchGame, tells how the
                // download ended.
                if (game != null) {
                    val fileName = if (game.romFileName.isNotEmpty()) game.romFileName else {
                        Uri.parse(game.romFileUrl).lastPathSegment ?: "game.zip"
                    }
                    val status = EvnezaDownloadEngine.getTaskStatus(game.console, fileName)
                    if (status == DownloadStatus.COMPLETED) {
                        Toast.makeText(this@GameDetailActivity, "Download Complete! Starting game...", Toast.LENGTH_LONG).show()
                        currentGame?.let { launchGame(it) }
                    } else {
                        Toast.makeText(this@GameDetailActivity, "Download Failed", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A download queued before the screen was recreated is still the one to launch.
        downloadId = savedInstanceState?.getLong("downloadId", -1L) ?: -1L
        EvnezaConfig.init(this)
        AppUpdateManager.checkForUpdate(this)

        // API 33 and above use the typed lookup; older versions cast with as?, so an extra of the
        // wrong type also yields null.
        val game: Game? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("GAME", Game::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra("GAME") as? Game
        }

        // Returning here skips receiver registration, so the catch in onDestroy covers
        // unregistering a receiver that was never registered.
        if (game == null) {
            Toast.makeText(this, "Game data not found", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        currentGame = game

        // This file name rule is repeated in launchGame, startDownload, the download receiver and
        // GameDetailScreenContent. The tracker keys files by console plus file name, so all must
        // agree. With an empty romFileName and a URL path ending in /roms/mario.nes, the name is
        // mario.nes. A URL with no path segment falls back to game.zip.
        val detailRomFileName = if (game.romFileName.isNotEmpty()) game.romFileName else {
            Uri.parse(game.romFileUrl).lastPathSegment ?: "game.zip"
        }
        GameCoverResolver.saveCoverUrl(this, game.console, detailRomFileName, game.coverImageUrl)

        // The download engine sends this within the app when a download ends.
        val filter = IntentFilter(EvnezaDownloadEngine.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a flag is required; RECEIVER_NOT_EXPORTED keeps the broadcast limited to
            // this app.
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(downloadReceiver, filter)
        }

        setContent {
            MaterialTheme(
                colorScheme = appColorScheme,
                typography = AppTypography
            ) {
                ProvideScreenSpec {
                    val updateBlocked = AppUpdateManager.isUpdateBlocked
                    val updateConfig = AppUpdateManager.activeConfig
                    // The blocker dialog is drawn on top, but the detail content below is still
                    // composed whether or not the update is blocked.
                    if (updateBlocked && updateConfig != null) {
                        AppUpdateBlockerDialog(
                            config = updateConfig,
                            onUpdateClick = { AppUpdateManager.openPlayStore(this, updateConfig.playStoreUrl) },
                            onWebsiteClick = { AppUpdateManager.openWebsite(this, updateConfig.websiteUrl) }
                        )
                    }

                    GameDetailScreenContent(
                        game = game,
                        onBack = { finish() },
                        onPlay = { g, downloaded ->
                            if (downloaded) {
                                launchGame(g)
                            } else {
                                startDownload(g)
                            }
                        },
                        onSignInClick = {
                            val signInClient = AuthManager.getSignInClient(this)
                            signInLauncher.launch(signInClient.signInIntent)
                        }
                    )
                }
            }
        }
    }

    private fun launchGame(game: Game) {
        val fileName = if (game.romFileName.isNotEmpty()) game.romFileName else {
            Uri.parse(game.romFileUrl).lastPathSegment ?: "game.zip"
        }
        val romFile = GameDownloadTracker.getRomFile(game.console, fileName)

        // A zero-length file counts as missing, so an empty file left on disk shows the not-found
        // toast instead of opening an emulator.
        if (romFile.exists() && romFile.length() > 0) {
            // The J2ME check runs before any console check, so a game it accepts never reaches the
            // emulator activities.
            if (J2meGameManager.isJarGame(game, romFile)) {
                J2meGameManager.prepareAndLaunch(this, game, romFile)
                return
            }

            if (game.console.equals("ps2", ignoreCase = true)) {
                val intent = Intent(this, Ps2EmulatorActivity::class.java).apply {
                    putExtra("ROM_PATH", romFile.absolutePath)
                    putExtra("CONSOLE", game.console)
                    // For PS2 the id is the file name without extension, so game.iso gives game.
                    // Other consoles send the game's _id instead.
                    putExtra("GAME_ID", romFile.nameWithoutExtension)
                    putExtra("GAME_TITLE", game.title)
                }
                startActivity(intent)
            } else {
                // The match ignores case, so GBA goes to NativeEmulatorActivity, while a console
                // such as genesis falls to EmulatorActivity.
                val isNative = when (game.console.lowercase()) {
                    "nes", "snes", "gba" -> true
                    else -> false
                }

                val activityClass = if (isNative) {
                    NativeEmulatorActivity::class.java
                } else {
                    EmulatorActivity::class.java
                }

                val intent = Intent(this, activityClass).apply {
                    putExtra("ROM_PATH", romFile.absolutePath)
                    putExtra("CONSOLE", game.console)
                    putExtra("GAME_ID", game._id)
                    putExtra("GAME_TITLE", game.title)
                }
                startActivity(intent)
            }
        } else {
            Toast.makeText(this, "ROM file not found on device", Toast.LENGTH_SHORT).show()
        }
    }

    private fun startDownload(game: Game) {
        val fileName = if (game.romFileName.isNotEmpty()) game.romFileName else {
            Uri.parse(game.romFileUrl).lastPathSegment ?: "game.zip"
        }

        // Checking for a download in progress first avoids a second ad and a duplicate engine task
        // for the same file.
        if (GameDownloadTracker.isDownloading(game.console, fileName)) {
            Toast.makeText(this, "Download already in progress...", Toast.LENGTH_SHORT).show()
            return
        }

        // A file that is already downloaded launches without showing an ad.
        if (GameDownloadTracker.isDownloaded(game.console, fileName)) {
            launchGame(game)
            return
        }

        // Nothing below starts until AdManager invokes this callback, so the download depends on
        // the ad flow calling it.
        AdManager.showRewardedAd(this) {
            Toast.makeText(this, "Downloading ${game.title}...", Toast.LENGTH_SHORT).show()
            // The cover URL is saved again under the same console and file name key used in
            // onCreate.
            GameCoverResolver.saveCoverUrl(this, game.console, fileName, game.coverImageUrl)
            val id = EvnezaDownloadEngine.startOrResumeDownload(this, game.romFileUrl, fileName, game.console)
            // An id of zero or less leaves the previous downloadId in place, so the receiver will
            // not react to this download.
            if (id > 0) {
                downloadId = id
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Read back in onCreate, so a download finishing after recreation still triggers the
        // launch.
        outState.putLong("downloadId", downloadId)
    }

    override fun onResume() {
        super.onResume()
        // Each return to the front repeats the update check, clears the presence's current game
        // and refreshes stats.
        AppUpdateManager.checkForUpdate(this)
        PresenceManager.clearCurrentGame()
        PresenceManager.refreshStatsNow()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering a receiver that is not registered throws, so any exception here is
        // swallowed.
        try {
            unregisterReceiver(downloadReceiver)
        } catch (e: Exception) {
            // Ignore
        }
    }
}

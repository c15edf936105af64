package com.evneza.app.emulator

import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import com.evneza.app.network.PresenceManager
import java.io.File
import java.io.FileInputStream

/**
 * Activity hosting the WebView-based emulator.
 * Loads emulator.html from the assets in a full-screen WebView and serves the ROM whose path is passed via intent.
 */
class EmulatorActivity : ComponentActivity() {

    private lateinit var webView: WebView

    // Core ID mapping: console key → emulator core/system ID
    private val coreMap = mapOf(
        "nes" to "nes",
        "fds" to "nes",
        "snes" to "snes",
        "gb" to "gb",
        "gbc" to "gbc",
        "gba" to "gba",
        "n64" to "n64",
        "nds" to "nds",
        "ps1" to "psx",
        "smd" to "segaMD",
        "32x" to "sega32x",
        "sms" to "segaMS",
        "gg" to "segaGG",
        "sat" to "segaSaturn",
        "a26" to "atari2600",
        "a52" to "atari5200",
        "a78" to "atari7800",
        "lynx" to "lynx",
        "tg16" to "pce",
        "tgcd" to "pce",
        "pcfx" to "pcfx",
        "vb" to "vb",
        "dc" to "dreamcast",
        "mame" to "mame2003",
        "fbneo" to "fbneo",
        "3do" to "3do"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the display awake during play, since input may come from a controller rather than
        // the touch screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val romPath = intent.getStringExtra("ROM_PATH")
        // Lowercased below, so "SNES" and "snes" both find the same core.
        val rawConsole = intent.getStringExtra("CONSOLE") ?: "nes"
        val console = rawConsole.lowercase()

        // Finishing here means the WebView is never created, which is why onDestroy checks
        // isInitialized.
        if (romPath == null) {
            finish()
            return
        }

        // An unknown console key silently runs the NES core rather than failing.
        val coreId = coreMap[console] ?: "nes"

        webView = WebView(this)
        setContentView(webView)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            // Lets emulator audio start without the user first tapping the page.
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
        }

        webView.webChromeClient = WebChromeClient()

        // Intercept ROM file request and serve from local storage
        webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                val url = request?.url?.toString() ?: return null
                // Any URL containing the marker, in any case (the WebView lowercases host names),
                // gets the ROM file, whatever name follows it. If the file is missing, the request
                // falls through to normal loading.
                if (url.contains("LOCAL_ROM_FILE", ignoreCase = true)) {
                    val file = File(romPath)
                    if (file.exists()) {
                        // The WebView reads and closes this stream; the file is streamed, not
                        // loaded into memory here.
                        return WebResourceResponse(
                            "application/octet-stream",
                            "binary",
                            FileInputStream(file)
                        )
                    }
                }
                return super.shouldInterceptRequest(view, request)
            }
        }

        // Load emulator HTML from assets
        val htmlContent = assets.open("emulator.html").bufferedReader().use { it.readText() }
            // Replace the core placeholder with the actual core ID
            .replace("{{CORE}}", coreId)
            // Replace ROM URL with a special local host that is intercepted above
            .replace(
                "{{ROM_URL}}",
                "https://LOCAL_ROM_FILE/${Uri.encode(File(romPath).name)}"
            )

        // Relative URLs inside emulator.html resolve against this base.
        webView.loadDataWithBaseURL(
            "https://retro-host.example/",
            htmlContent,
            "text/html",
            "UTF-8",
            null
        )
    }

    override fun onResume() {
        super.onResume()
        val romPath = intent.getStringExtra("ROM_PATH")
        // Without extras, both id and title come from the file name, e.g. "/roms/Zelda.gba" gives
        // "Zelda". Console is passed as given, not lowercased.
        val gameId = intent.getStringExtra("GAME_ID") ?: (romPath?.let { File(it).nameWithoutExtension } ?: "retro_game")
        val gameTitle = intent.getStringExtra("GAME_TITLE") ?: (romPath?.let { File(it).nameWithoutExtension } ?: "Retro Game")
        val console = intent.getStringExtra("CONSOLE") ?: "nes"
        // Runs on every resume and is cleared in onPause, so presence shows only while the
        // emulator is in the foreground.
        PresenceManager.setCurrentGame(gameId, gameTitle, console)
    }

    override fun onPause() {
        super.onPause()
        PresenceManager.clearCurrentGame()
    }

    /**
     * Back steps through WebView history first and leaves the activity only when there is none.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        PresenceManager.clearCurrentGame()
        // The WebView is not created when the activity finishes early without a ROM path
        if (::webView.isInitialized) {
            webView.destroy()
        }
        super.onDestroy()
    }
}

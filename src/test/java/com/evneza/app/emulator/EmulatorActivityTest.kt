/*
 * Checks the browser-based emulator screen: launched with a ROM path and console name, it loads an
 * HTML page into its WebView under a fixed base URL, naming a core for the console and a local ROM
 * URL. Its WebViewClient answers that URL with the file's bytes, in either host case, and returns
 * null for any other URL. A missing console falls back to the NES core, while a missing ROM path
 * makes the screen finish and clears the current game id in PresenceManager.
 */
package com.evneza.app.emulator

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.evneza.app.network.PresenceManager
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EmulatorActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Written anew for each test, since JUnit builds a fresh test object per test method.
     */
    private val rom = File(app.filesDir, "Sonic 2.md").apply { writeBytes(byteArrayOf(0x53, 0x45, 0x47, 0x41, 7, 0)) }

    /**
     * setup() runs the activity through create, start and resume, so the page has been loaded when
     * this returns.
     */
    private fun launch(console: String?, romPath: String? = rom.path) = Robolectric.buildActivity(
        EmulatorActivity::class.java,
        Intent(app, EmulatorActivity::class.java)
            .putExtra("ROM_PATH", romPath).putExtra("CONSOLE", console)
            .putExtra("GAME_ID", "g42").putExtra("GAME_TITLE", "Sonic 2")
    ).setup()

    /**
     * The content view must be the WebView itself; the last HTML loaded with a base URL is the
     * page under test.
     */
    private fun page(console: String?): Pair<WebView, String> {
        val webView = shadowOf(launch(console).get()).contentView as WebView
        val load = shadowOf(webView).lastLoadDataWithBaseURL
        assertEquals("https://retro-host.example/", load.baseUrl)
        return webView to load.data
    }

    /**
     * A GET sub-resource request with no headers and no gesture, built so the client's
     * interception can be called directly.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun pageGetsTheConsolesCoreAndTheRomIsServedFromTheFile() {
        val (webView, html) = page("SMD")
        assertTrue(html, html.contains("EJS_core = 'segaMD'"))
        // The space in the file name appears as %20 in the page's ROM URL.
        val romUrl = "https://LOCAL_ROM_FILE/Sonic%202.md"
        assertTrue(html.contains("EJS_gameUrl = '$romUrl'"))
        assertEquals("g42", PresenceManager.currentGameId)

        val client = shadowOf(webView).webViewClient
        val response = client.shouldInterceptRequest(webView, request(romUrl))!!
        assertArrayEquals(rom.readBytes(), response.data.readBytes())
        // The WebView asks for the host in lower case.
        val asked = client.shouldInterceptRequest(webView, request(romUrl.replace("LOCAL_ROM_FILE", "local_rom_file")))
        assertArrayEquals(rom.readBytes(), asked!!.data.readBytes())
        // Null tells the WebView to fetch the emulator's own files itself.
        assertNull(client.shouldInterceptRequest(webView, request("https://retro-host.example/data/loader.js")))
    }

    @Test
    fun unknownOrMissingConsoleFallsBackToTheNesCore() {
        assertTrue(page("zx81").second.contains("EJS_core = 'nes'"))
        assertTrue(page(null).second.contains("EJS_core = 'nes'"))
    }

    @Test
    fun withoutRomPathTheActivityFinishesAndLeavesPresence() {
        val controller = launch("snes", romPath = null)
        assertTrue(controller.get().isFinishing)
        // Presence is checked only after the screen has been destroyed.
        controller.pause().stop().destroy()
        assertNull(PresenceManager.currentGameId)
    }
}

package com.evneza.app

import android.content.Context
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.evneza.app.config.EvnezaConfig
import com.evneza.server.StubServer
import java.net.ServerSocket
import org.robolectric.Shadows.shadowOf

/**
 * The app's server stand-in (stubs/server) for tests: started once for the test JVM on a free port
 * of 127.0.0.1; start() points EvnezaConfig.serverUrl at it.
 */
object TestServer {
    private val server: StubServer by lazy { StubServer().start() }

    fun start(): StubServer = server.also { EvnezaConfig.serverUrl = it.url }

    /** The only way a user becomes subscribed: the server grants it for this test. */
    fun subscribe(userId: String, days: Int = 30) = start().setSubscribed(userId, days)

    /** An address on this machine where nothing listens, for failed calls. */
    fun deadUrl(): String = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
}

/** WorkManager for this test's application, as the startup provider of a merged manifest makes it. */
fun startWorkManager(context: Context) = WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))

/** Runs the main looper until [done], for callbacks the app posts to the main thread. */
fun awaitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

package com.evneza.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.evneza.app.config.EvnezaConfig
import com.evneza.server.StubServer
import java.net.ServerSocket
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers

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

/**
 * Starts [cls] as the system would. Robolectric empties the main looper between tests, but
 * Compose's UI dispatcher lives as long as the JVM: when a task it had posted there is dropped, it
 * waits for it for good and no screen of a later test updates. So it is posted again first.
 */
fun <T : Activity> startActivity(cls: Class<T>, intent: Intent? = null): ActivityController<T> {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val dispatch = ReflectionHelpers.getField<Any>(dispatcher, "dispatchCallback")
    if (ReflectionHelpers.getField(dispatcher, "scheduledTrampolineDispatch")) Handler(Looper.getMainLooper()).post(dispatch as Runnable)
    if (ReflectionHelpers.getField(dispatcher, "scheduledFrameDispatch")) dispatcher.choreographer.postFrameCallback(dispatch as Choreographer.FrameCallback)
    return Robolectric.buildActivity(cls, intent).setup()
}

/**
 * Ends the activities a test started, so no screen's coroutines or emulator threads run on into
 * the next test, and lets their last frame pass.
 */
fun endActivities(controllers: List<ActivityController<out Activity>>) {
    controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
}

/** Runs the main looper, its clock too, until [done], for callbacks the app posts to the main thread. */
fun awaitUntil(what: String = "it", done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    }
}

/** The SurfaceViews under [view]. */
fun surfacesIn(view: View): List<SurfaceView> = when (view) {
    is SurfaceView -> listOf(view)
    is ViewGroup -> (0 until view.childCount).flatMap { surfacesIn(view.getChildAt(it)) }
    else -> emptyList()
}

/** Lays out [surface] as the system does once it shows: its surface changes to the view's size. */
fun layOut(surface: SurfaceView) =
    shadowOf(surface).fakeSurfaceHolder.emitSurfaceChanged(PixelFormat.RGBA_8888, surface.width, surface.height)

/** A SurfaceView whose holder has a valid Surface, as on a phone, for the run command's laid-out game surfaces. */
@Implements(SurfaceView::class)
class ShadowSurfaceViewWithSurface : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() {
        private val valid by lazy { Surface(SurfaceTexture(0)) }
        override fun getSurface(): Surface = valid
    }

    override fun getFakeSurfaceHolder(): FakeSurfaceHolder = holder

    @Implementation
    override fun getHolder(): SurfaceHolder = holder
}

package com.evneza.app

import android.content.Intent
import com.evneza.app.network.RetrofitClient
import com.evneza.app.testing.Phone
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The run command (see the README): opens the app under Robolectric, then does the steps given in
 * `-Drun.steps` one by one, writing a screenshot to target/run/ and printing the texts on screen
 * after each. Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = [ShadowSurfaceViewWithSurface::class])
class RunApp {
    @Test
    fun run() {
        System.getProperty("run.qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        TestServer.start()
        startWorkManager(RuntimeEnvironment.getApplication())
        val cls = Class.forName(System.getProperty("run.activity") ?: "com.evneza.app.MainActivity")
        val intent = Intent(RuntimeEnvironment.getApplication(), cls)
        System.getProperty("run.extras")?.split(';')?.filter { it.isNotBlank() }?.forEach {
            val (key, value) = it.substringBefore('=') to it.substringAfter('=')
            // GAME, the detail screen's extra, names a game of the server stand-in by its id.
            if (key == "GAME") intent.putExtra(key, runBlocking { RetrofitClient.api.getGames() }.first { g -> g._id == value })
            else intent.putExtra(key, value)
        }
        @Suppress("UNCHECKED_CAST")
        val phone = Phone.start(cls as Class<android.app.Activity>, intent)
        val out = File("target/run").apply { deleteRecursively(); mkdirs() }
        val steps = listOf("start") + System.getProperty("run.steps").orEmpty().split('|').filter { it.isNotBlank() }
        steps.forEachIndexed { i, step ->
            val arg = step.substringAfter(':')
            when (step.substringBefore(':')) {
                "start" -> phone.idle(1000)
                "tap" -> phone.tap(arg)
                "type" -> if ('=' in arg) phone.type(arg.substringBefore('='), arg.substringAfter('=')) else phone.type(null, arg)
                "signin" -> phone.signInAs(arg.substringBefore(','), arg.substringAfter(','))
                "back" -> phone.back()
                // As long as on a phone: the app's own threads (an emulator core) run in real time.
                "wait" -> phone.idle(arg.toLong(), sleep = 50)
                "waitfor" -> phone.waitFor(arg)
                else -> error("unknown step $step")
            }
            val shot = phone.screenshot(File(out, "%02d.png".format(i)))
            println("== step $i: $step (${phone.activity.javaClass.simpleName}) -> $shot")
            phone.texts().filter { it.isNotBlank() }.forEach { println("   $it") }
            ShadowToast.getTextOfLatestToast()?.let { println("   [toast] $it") }
            phone.notOpened.forEach { started ->
                val extras = started.extras?.let { b -> b.keySet().joinToString { "$it=${b.get(it)}" } }
                println("   [started, can't be opened here] ${started.component?.className} data=${started.data} extras: $extras")
            }
            phone.notOpened.clear()
        }
    }
}

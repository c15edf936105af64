/*
 * Builds a real MIDlet suite at test time by compiling a one-class Java source and packing it with
 * a manifest and an icon, then hands it to J2meGameManager.prepareAndLaunch. The checks follow
 * what that call leaves behind: a per-game app folder named from the title with a converted dex, a
 * text descriptor and a copy of the jar, a cover from the icon, a profile written into two config
 * folders, and a started J2ME activity. A jar without a manifest stops everything, and a save of
 * the game's record store made by createSaveState is put back when a launch restores it.
 */
package com.evneza.app.emulator

import org.robolectric.RuntimeEnvironment
import com.evneza.app.models.Game
import java.io.File
import java.io.FileOutputStream
import java.util.jar.Attributes
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import java.util.zip.ZipEntry
import javax.microedition.shell.GamozMicroActivity
import javax.tools.ToolProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.lorbetia.j2meloader.config.Config
import ru.lorbetia.j2meloader.config.ProfilesManager

@RunWith(RobolectricTestRunner::class)
class J2meGameManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This title's spaces and colon become underscores in the folder name Snake_II__Pro, which the
     * assertions below use.
     */
    private val game = Game(title = "Snake II: Pro", console = "jar")
    /**
     * A few fixed bytes that must come back unchanged as the game's cover.
     */
    private val icon = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

    /** A MIDlet suite: one class compiled here for Java 8 (what dx reads), a manifest and an icon. */
    private fun makeJar(withManifest: Boolean = true): File {
        val work = File(app.cacheDir, "jar-src").apply { mkdirs() }
        File(work, "Hello.java").writeText("public class Hello { public int add(int a, int b) { return a + b; } }")
        // The system compiler exists only when the tests run on a JDK; --release 8 gives class
        // files of the Java 8 format.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", work.path, File(work, "Hello.java").path)
        val jar = File(app.cacheDir, "snake.jar")
        val manifest = Manifest().apply {
            mainAttributes[Attributes.Name.MANIFEST_VERSION] = "1.0"
            mainAttributes.putValue("MIDlet-Name", "Snake")
            // Longer than a manifest line, so the jar wraps it onto a continuation line.
            mainAttributes.putValue("MIDlet-Description", "A snake eats the dots and grows longer with every one it eats")
            // A MIDlet entry of name, icon path and main class; the icon path matches the icon.png
            // entry written below.
            mainAttributes.putValue("MIDlet-1", "Snake, /icon.png, Hello")
        }
        // Closing the zip stream in use below also closes this file stream.
        val out = FileOutputStream(jar)
        (if (withManifest) JarOutputStream(out, manifest) else JarOutputStream(out)).use { zip ->
            zip.putNextEntry(ZipEntry("Hello.class")); zip.write(File(work, "Hello.class").readBytes())
            zip.putNextEntry(ZipEntry("icon.png")); zip.write(icon)
        }
        return jar
    }

    @Test
    fun jarIsPreparedAndTheRuntimeStartedWithIt() {
        val jar = makeJar()
        J2meGameManager.prepareAndLaunch(app, game, jar)

        val appDir = File(app.filesDir, "j2me/apps/Snake_II__Pro")
        val descriptor = File(appDir, "converted.dex.conf").readText()
        // Descriptor lines are written as "Name: value" plus a newline.
        assertTrue(descriptor, descriptor.contains("MIDlet-1: Snake, /icon.png, Hello\n"))
        // The wrapped description must come back joined onto one line.
        assertTrue(descriptor.contains("MIDlet-Description: A snake eats the dots and grows longer with every one it eats\n"))
        // The first four bytes of a dex file are "dex" and a newline.
        assertEquals("dex\n", String(File(appDir, "converted.dex").readBytes().copyOf(4)))
        assertEquals(jar.length(), File(appDir, "res.jar").length())
        assertArrayEquals(icon, File(app.filesDir, "covers/Snake_II__Pro.png").readBytes())

        // The same profile must exist in the app's own config folder and in the one Config names.
        for (configs in listOf(File(app.filesDir, "j2me/configs"), File(Config.getConfigsDir()))) {
            val profile = ProfilesManager.loadConfig(File(configs, "Snake_II__Pro"))!!
            assertEquals(240, profile.screenWidth)
            assertEquals(0x38bdf8, profile.vkFgColor)
            assertTrue(profile.touchInput)
        }

        val started = shadowOf(app).nextStartedActivity
        assertEquals(GamozMicroActivity::class.java.name, started.component!!.className)
        assertEquals("Snake II: Pro", started.getStringExtra("midletName"))
        // The intent's data path points at the app folder the jar was prepared in.
        assertEquals(appDir.absolutePath, started.data!!.path)
        // The running game's name is kept for later save handling.
        assertEquals("Snake_II__Pro", J2meGameManager.currentRunningSafeName)
    }

    @Test
    fun jarWithoutManifestIsRefusedAndNothingStarts() {
        J2meGameManager.prepareAndLaunch(app, game, makeJar(withManifest = false))

        assertEquals("Invalid JAR: MANIFEST.MF not found", ShadowToast.getTextOfLatestToast())
        // No conversion happens, so no dex is left in the app folder.
        assertFalse(File(app.filesDir, "j2me/apps/Snake_II__Pro/converted.dex").exists())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun saveStateIsWrittenAndRestoredAtLaunch() {
        val dataDir = File(app.filesDir, "j2me/data/Snake")
        // Returns null while the game has no data folder.
        assertNull("nothing to save yet", J2meGameManager.createSaveState(app, "Snake"))

        File(dataDir, "rms").mkdirs()
        File(dataDir, "rms/scores").writeText("level 7")
        val save = J2meGameManager.createSaveState(app, "Snake", isUserSave = true)!!
        // A user save is named after the game with a _user.savestate suffix.
        assertEquals("Snake_user.savestate", save.name)

        // Changed after saving, so only a restore can bring back "level 7".
        File(dataDir, "rms/scores").writeText("level 1")
        // targetSafeName overrides the name derived from the title, so the app folder is
        // apps/Snake.
        J2meGameManager.prepareAndLaunch(app, game, makeJar(), saveStateToRestore = save, targetSafeName = "Snake")
        assertEquals("level 7", File(dataDir, "rms/scores").readText())
        assertTrue(File(app.filesDir, "j2me/apps/Snake/converted.dex").exists())
    }
}

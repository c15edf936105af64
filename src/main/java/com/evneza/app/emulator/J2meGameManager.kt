/*
 * Turns a game's JAR into a runnable package under filesDir/j2me, starts the embedded MIDlet
 * activity, and zips or unzips each game's data folder as a save. prepareAndLaunch builds apps,
 * configs and data folders keyed by one safe name. It converts the JAR to dex plus a descriptor
 * only when the cached copy looks stale, pulls a cover icon, and rewrites two config profiles. It
 * can restore a save, then records the game in the shared fields and fires the intent.
 * createSaveState and restoreSaveState use the same j2me/data/<safeName> path, so a save only
 * matches a game launched under the same safe name.
 */
package com.evneza.app.emulator

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.android.dx.command.dexer.Main
import com.evneza.app.models.Game
import java.io.File
import java.io.FileOutputStream
import javax.microedition.shell.GamozMicroActivity
import javax.microedition.util.ContextHolder
import kotlin.jvm.JvmStatic
import ru.lorbetia.j2meloader.config.Config
import ru.lorbetia.j2meloader.config.ProfileModel
import ru.lorbetia.j2meloader.config.ProfilesManager
import ru.lorbetia.j2meloader.util.FileUtils
import ru.woesss.j2me.jar.Descriptor
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.FileHeader

object J2meGameManager {
    private const val TAG = "J2meGameManager"

    /**
     * The currentRunning fields are process-wide state, set just before the activity starts and
     * not cleared anywhere in this object, so they describe the last game launched.
     */
    var currentRunningGameTitle: String? = null

    /**
     * Same key used for the game's apps, configs, data and covers entries; pass it to
     * createSaveState to save that game.
     */
    var currentRunningSafeName: String? = null

    var currentRunningRomFile: File? = null

    var currentRunningCoverUrl: String? = null

    /**
     * Check if the given game/file is a J2ME JAR that should be launched in the J2ME engine.
     */
    fun isJarGame(game: Game, file: File): Boolean {
        // The console check is case-insensitive through lowercase, and the file name alone also
        // qualifies, so console "NES" with file "x.JAR" still returns true.
        val consoleLower = game.console.lowercase()
        return consoleLower == "jar" || consoleLower == "extra_jar" || consoleLower == "nokia" || consoleLower == "j2me" || file.name.endsWith(".jar", ignoreCase = true)
    }

    /**
     * Prepares the directory structure for a JAR, converts classes to dex, and launches GamozMicroActivity.
     */
    fun prepareAndLaunch(context: Context, game: Game, jarFile: File, saveStateToRestore: File? = null, targetSafeName: String? = null) {
        // Every throwable below is caught at the end and shown as a toast, so callers never
        // receive an exception; a missing manifest returns early after its own toast.
        try {
            // Register the application with the J2ME runtime
            val app = context.applicationContext
            // The runtime gets the Application only when applicationContext is one; otherwise this
            // step is skipped.
            if (app is Application) {
                ContextHolder.setApplication(app)
            }

            // Setup j2me folder structure inside internal files directory
            val j2meDir = File(context.filesDir, "j2me")
            val appsDir = File(j2meDir, "apps")
            val configsDir = File(j2meDir, "configs")
            val dataDir = File(j2meDir, "data")

            if (!appsDir.exists()) appsDir.mkdirs()
            if (!configsDir.exists()) configsDir.mkdirs()
            if (!dataDir.exists()) dataDir.mkdirs()

            // Each character outside letters, digits, underscore and hyphen becomes one
            // underscore, e.g. "Snake II: Xenzia!" gives "Snake_II__Xenzia_"; distinct titles can
            // collapse to the same name and then share folders, and a passed targetSafeName skips
            // this entirely.
            val safeName = targetSafeName ?: game.title.replace(Regex("[^a-zA-Z0-9_-]"), "_")
            val sanitizedAppDir = File(appsDir, safeName)
            val sanitizedConfigDir = File(configsDir, safeName)

            if (!sanitizedConfigDir.exists()) sanitizedConfigDir.mkdirs()

            // Setup per-game data directory
            val sanitizedDataDir = File(dataDir, safeName)
            if (!sanitizedDataDir.exists()) sanitizedDataDir.mkdirs()

            // java.io.File joins the child onto the parent despite the leading slash, giving
            // apps/<safeName>/converted.dex.
            val dexFile = File(sanitizedAppDir, "/converted.dex")
            val manifestFile = File(sanitizedAppDir, "/converted.dex.conf")
            val jarCacheFile = File(sanitizedAppDir, "/res.jar")

            // Check if already converted
            val needReInstall = !dexFile.exists() || !manifestFile.exists() || !jarCacheFile.exists() || jarCacheFile.length() != jarFile.length()

            // A reinstall happens when the dex, descriptor or cached JAR is missing, or the cached
            // JAR's byte length differs from the source; a changed JAR of identical length counts
            // as already converted.
            if (needReInstall) {
                // The app folder is wiped first so nothing from an earlier partial install is
                // mixed with the new output.
                if (sanitizedAppDir.exists()) sanitizedAppDir.deleteRecursively()
                sanitizedAppDir.mkdirs()

                // Extract Manifest from JAR
                val zip = ZipFile(jarFile)
                // Only the standard upper-case path and the all-lower-case path are tried; other
                // casings are not found.
                var manifestHeader: FileHeader? = zip.getFileHeader("META-INF/MANIFEST.MF")
                if (manifestHeader == null) {
                    manifestHeader = zip.getFileHeader("meta-inf/manifest.mf")
                }

                // Without a manifest no descriptor can be written; the emptied app folder stays
                // behind, and the next call retries because the dex is missing.
                if (manifestHeader == null) {
                    Toast.makeText(context, "Invalid JAR: MANIFEST.MF not found", Toast.LENGTH_LONG).show()
                    return
                }

                // The manifest is copied to a file because Descriptor is built from a File; the
                // temporary copy is removed once converted.dex.conf is written.
                val tempManifestFile = File(sanitizedAppDir, "temp_manifest.mf")
                zip.getInputStream(manifestHeader).use { inStream ->
                    FileOutputStream(tempManifestFile).use { outStream ->
                        inStream.copyTo(outStream)
                    }
                }

                // Save Descriptor
                val descriptor = Descriptor(tempManifestFile, false)
                descriptor.writeTo(manifestFile)
                tempManifestFile.delete()

                // Dex the JAR classes
                Log.i(TAG, "Dexing JAR: ${jarFile.absolutePath} -> ${dexFile.absolutePath}")
                // --core-library stops dx from rejecting classes in core java/javax packages, and
                // --no-optimize skips its optimization pass.
                val dxArgs = arrayOf(
                    "--no-optimize",
                    "--core-library",
                    "--output=" + dexFile.absolutePath,
                    jarFile.absolutePath
                )
                // The dexer runs in this process on the calling thread, so launching blocks until
                // conversion finishes; a throwable from it reaches the outer handler.
                Main.main(dxArgs)

                // Copy the JAR as res.jar
                FileUtils.copyFileUsingChannel(jarFile, jarCacheFile)

                Log.i(TAG, "JAR conversion complete for ${game.title}")
            }

            // Try to extract an icon from the JAR to files/covers/safeName.png
            try {
                val coversDir = File(context.filesDir, "covers")
                if (!coversDir.exists()) {
                    coversDir.mkdirs()
                }
                val targetCoverFile = File(coversDir, "$safeName.png")
                // The cover is extracted once; an existing non-empty cover is kept even if the JAR
                // later changes.
                if (!targetCoverFile.exists() || targetCoverFile.length() == 0L) {
                    val zip = ZipFile(jarFile)
                    // Lookup order is icon.png, i.png, Icon.png at the archive root, then the
                    // first PNG entry anywhere in archive order, which need not be an icon.
                    var iconHeader = zip.getFileHeader("icon.png")
                    if (iconHeader == null) iconHeader = zip.getFileHeader("i.png")
                    if (iconHeader == null) iconHeader = zip.getFileHeader("Icon.png")
                    if (iconHeader == null) {
                        // Fallback to the first .png file in the archive
                        iconHeader = zip.fileHeaders.find { it.fileName.endsWith(".png", ignoreCase = true) && !it.isDirectory }
                    }
                    if (iconHeader != null) {
                        zip.getInputStream(iconHeader).use { inStream ->
                            FileOutputStream(targetCoverFile).use { outStream ->
                                inStream.copyTo(outStream)
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                // Catching Throwable here means a broken or absent icon never stops the launch.
                Log.w(TAG, "Optional icon extraction skipped: ${e.message}")
            }

            // Prepare and load configuration profile
            val configFile = File(sanitizedConfigDir, "/config.json")
            // An existing profile is loaded so settings not overwritten below survive; a null load
            // falls back to a fresh model.
            val model = if (configFile.exists()) {
                ProfilesManager.loadConfig(sanitizedConfigDir) ?: ProfileModel(sanitizedConfigDir)
            } else {
                ProfileModel(sanitizedConfigDir)
            }

            // Standard Configuration
            model.screenWidth = 240
            // These assignments replace the loaded values on every launch, so edits to these
            // particular settings do not persist between launches.
            model.screenHeight = 320
            model.screenScaleToFit = true
            model.screenKeepAspectRatio = true
            model.screenScaleType = 1
            model.screenGravity = 1
            model.screenBackgroundColor = 0xb0f19
            model.showKeyboard = true
            model.touchInput = true
            model.graphicsMode = 0
            model.fontSizeSmall = 18
            model.fontSizeMedium = 22
            model.fontSizeLarge = 26
            model.fontAA = true
            model.vkType = 2
            model.vkButtonShape = 2
            model.vkAlpha = 110
            model.vkFeedback = true
            model.vkBgColor = 0x1e293b
            model.vkFgColor = 0x38bdf8
            model.vkBgColorSelected = 0xea5e9
            model.vkFgColorSelected = 0xffffff
            model.vkOutlineColor = 0x284c7
            // The profile is saved to the directory the model was created with,
            // configs/<safeName>.
            ProfilesManager.saveConfig(model)

            // Also write the same profile to the J2ME Loader configs directory
            try {
                // A second profile with identical values goes to the directory Config reports,
                // under the same safe name; any failure is only logged and the launch continues.
                val externalConfigsDirPath = Config.getConfigsDir()
                val externalConfigsDir = File(externalConfigsDirPath)
                if (!externalConfigsDir.exists()) {
                    externalConfigsDir.mkdirs()
                }
                val extConfigDir = File(externalConfigsDir, safeName)
                if (!extConfigDir.exists()) {
                    extConfigDir.mkdirs()
                }
                val extConfigFile = File(extConfigDir, "/config.json")
                val extModel = if (extConfigFile.exists()) {
                    ProfilesManager.loadConfig(extConfigDir) ?: ProfileModel(extConfigDir)
                } else {
                    ProfileModel(extConfigDir)
                }
                extModel.screenWidth = 240
                extModel.screenHeight = 320
                extModel.screenScaleToFit = true
                extModel.screenKeepAspectRatio = true
                extModel.screenScaleType = 1
                extModel.screenGravity = 1
                extModel.screenBackgroundColor = 0xb0f19
                extModel.showKeyboard = true
                extModel.touchInput = true
                extModel.graphicsMode = 0
                extModel.fontSizeSmall = 18
                extModel.fontSizeMedium = 22
                extModel.fontSizeLarge = 26
                extModel.fontAA = true
                extModel.vkType = 2
                extModel.vkButtonShape = 2
                extModel.vkAlpha = 110
                extModel.vkFeedback = true
                extModel.vkBgColor = 0x1e293b
                extModel.vkFgColor = 0x38bdf8
                extModel.vkBgColorSelected = 0xea5e9
                extModel.vkFgColorSelected = 0xffffff
                extModel.vkOutlineColor = 0x284c7
                ProfilesManager.saveConfig(extModel)
            } catch (e: Throwable) {
                Log.w(TAG, "Optional extConfigDir setup skipped: ${e.message}")
            }

            // A save handed in is put back into the game's data folder before the runtime starts.
            if (saveStateToRestore != null) restoreSaveState(context, safeName, saveStateToRestore)

            // Remember the running game
            currentRunningGameTitle = game.title
            // These are set before startActivity, so they name this game even if the start then
            // fails.
            currentRunningSafeName = safeName
            currentRunningRomFile = jarFile
            currentRunningCoverUrl = game.coverImageUrl

            // Launch Evneza embedded MicroActivity
            val intent = Intent(context, GamozMicroActivity::class.java)
            intent.action = Intent.ACTION_VIEW
            // NEW_TASK is needed because the context may be the application rather than an
            // Activity; CLEAR_TOP reuses an existing instance by clearing activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

            // MIDlet name is the game title
            intent.putExtra("midletName", game.title)

            // Provide path to our generated application folder
            intent.data = Uri.parse(sanitizedAppDir.absolutePath)

            // The activity gets the title as midletName and the app folder as a scheme-less path
            // in the intent data.
            context.startActivity(intent)
        } catch (t: Throwable) {
            Log.e(TAG, "Error preparing and launching JAR game", t)
            Toast.makeText(context, "Failed to launch game: ${t.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Zips the top-level entries of j2me/data/<safeName> into saves/<safeName>_user.savestate or
     * <safeName>_auto.state and returns that file, or null when the folder is missing, empty or an
     * error occurs; Java callers also get a two-argument form defaulting to an auto save.
     */
    @JvmStatic
    @JvmOverloads
    fun createSaveState(context: Context, safeName: String, isUserSave: Boolean = false): File? {
        try {
            val dataDir = File(context.filesDir, "j2me/data/$safeName")
            if (!dataDir.exists() || !dataDir.isDirectory) {
                return null
            }
            val savesDir = File(context.filesDir, "saves")
            if (!savesDir.exists()) {
                savesDir.mkdirs()
            }
            
            val saveFileName = if (isUserSave) {
                "${safeName}_user.savestate"
            } else {
                "${safeName}_auto.state"
            }
            val saveFile = File(savesDir, saveFileName)

            // Zip up the data directory
            val filesToZip = dataDir.listFiles()
            // An empty data folder returns before the old save is deleted, so the previous save
            // file survives.
            if (filesToZip == null || filesToZip.isEmpty()) {
                return null
            }
            
            // Delete current file
            if (saveFile.exists()) {
                // Deleting first keeps entries from the earlier save out of the new archive.
                saveFile.delete()
            }

            val zipFile = ZipFile(saveFile)
            for (child in filesToZip) {
                // Files go to the archive root and folders keep their own name with their
                // contents, so extracting into the data folder rebuilds the same layout.
                if (child.isFile) {
                    zipFile.addFile(child)
                } else if (child.isDirectory) {
                    zipFile.addFolder(child)
                }
            }
            Log.i(TAG, "Successfully created save state for $safeName: ${saveFile.absolutePath}")
            return saveFile
        } catch (t: Throwable) {
            Log.e(TAG, "Failed creating save state for $safeName", t)
        }
        return null
    }

    @JvmStatic
    fun restoreSaveState(context: Context, safeName: String, saveFile: File): Boolean {
        try {
            // A missing or zero-length save returns false before the data folder is touched.
            if (!saveFile.exists() || saveFile.length() <= 0) {
                return false
            }
            val dataDir = File(context.filesDir, "j2me/data/$safeName")
            if (!dataDir.exists()) dataDir.mkdirs()

            val zipFile = ZipFile(saveFile)
            // An invalid archive falls through to false without extracting; a valid one is
            // unpacked over the data folder, and files absent from the archive are left in place.
            if (zipFile.isValidZipFile) {
                zipFile.extractAll(dataDir.absolutePath)
                Log.i(TAG, "Successfully restored save state for $safeName from ${saveFile.name}")
                return true
            }
        } catch (t: Throwable) {
            Log.e(TAG, "Failed restoring save state for $safeName", t)
        }
        return false
    }
}

/*
 * Picks a cover image for a game and returns either a local PNG file taken from a JAR archive or a
 * URL string, so callers must handle both. resolveCover tries JAR icon extraction first, then the
 * cover caches, and last builds a URL from the console and ROM file name, using libretro thumbnail
 * naming for known consoles. Covers reach the caches through saveCoverUrl and a one-time server
 * catalog sync. They are held in two in-process maps and a SharedPreferences file, which
 * getCachedCoverUrl reads in a fixed order: exact key, normalized key, normalized substring, then
 * disk.
 */
package com.evneza.app.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import com.evneza.app.network.RetrofitClient
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object GameCoverResolver {

    private const val TAG = "GameCoverResolver"
    private const val PREFS_NAME = "evneza_game_covers"

    /**
     * Keyed by raw strings exactly as given: full file names, names without extension and catalog
     * titles.
     */
    private val memoryCache = ConcurrentHashMap<String, String>()
    /**
     * Keyed by norm() output; empty keys are never stored, so an empty normalized lookup always
     * misses.
     */
    private val normalizedCache = ConcurrentHashMap<String, String>()
    /**
     * Set only after a sync finishes without an exception, so a failed sync is tried again on the
     * next call.
     */
    private var hasSyncedFromBackend = false

    /**
     * Lowercases first so capitals survive the filter, then drops every character outside a-z and
     * 0-9, including spaces, punctuation and non-ASCII letters. Example: "Game-One (USA)" becomes
     * "gameoneusa".
     */
    fun norm(s: String): String {
        return s.lowercase().replace(Regex("[^a-z0-9]"), "")
    }

    // ======================================================================
    // CORE RESOLUTION METHOD
    // ======================================================================
    fun resolveCover(context: Context, game: DownloadedGame): Any {
        // Lowercased and trimmed so "NES " and "nes" pick the same branch below.
        val console = game.console.lowercase().trim()
        val fileName = game.file.name
        val nameWithoutExt = game.file.nameWithoutExtension

        // Support both 'jar' and 'extra_jar' (and fallback to standard 'java' platform names)
        if (console == "jar" || console == "extra_jar" || console == "java" || game.file.extension.equals("jar", ignoreCase = true)) {
            // The extension check makes any .jar file go through extraction even when its console
            // tag differs.
            val extractedIcon = getOrExtractJarCover(context, game.file)
            if (extractedIcon != null && extractedIcon.exists() && extractedIcon.length() > 0) {
                // The existence and length checks reject an empty file; when extraction yields
                // nothing, resolution falls through to the cached and generated URLs.
                return extractedIcon
            }
        }

        val cachedUrl = getCachedCoverUrl(context, fileName, game.title, nameWithoutExt)
        if (!cachedUrl.isNullOrBlank()) {
            return cachedUrl
        }

        // Reached only when no cached URL exists; unknown consoles get a generic image URL built
        // from the encoded file name.
        return when (console) {
            "nes" -> resolveLibretroCover("Nintendo%20-%20Nintendo%20Entertainment%20System", nameWithoutExt, game.title)
            "gba" -> resolveLibretroCover("Nintendo%20-%20Game%20Boy%20Advance", nameWithoutExt, game.title)
            "snes" -> resolveLibretroCover("Nintendo%20-%20Super%20Nintendo%20Entertainment%20System", nameWithoutExt, game.title)
            "ps1" -> resolveLibretroCover("Sony%20-%20PlayStation", nameWithoutExt, game.title)
            "ps2" -> resolvePs2Cover(nameWithoutExt, game.title)
            else -> "https://cdn.example/images/${Uri.encode(nameWithoutExt)}.jpg"
        }
    }

    // ======================================================================
    // COVER LOOKUP BY TITLE AND OPTIONAL ROM NAME
    // ======================================================================
    fun resolveCoverForTitle(context: Context, title: String, console: String, romName: String = ""): Any {
        // Any directory part of romName is dropped. With no ROM name the title stands in as
        // "title.zip", so resolveCover below derives its name without extension from the title.
        val fileName = if (romName.isNotBlank()) File(romName).name else "$title.zip"
        val nameWithoutExt = if (romName.isNotBlank()) File(romName).nameWithoutExtension else ""
        // With no ROM name this lookup passes an empty name without extension, so it can hit only
        // through the title and file-name keys.
        val cachedUrl = getCachedCoverUrl(context, fileName, title, nameWithoutExt)
        if (!cachedUrl.isNullOrBlank()) {
            return cachedUrl
        }
        
        // Simulate a DownloadedGame object to ensure identical resolution and URL derivation
        val mockGame = DownloadedGame(
            File(context.cacheDir, fileName),
            title,
            console,
            "",
            0L
        )
        // The placeholder file lives in the cache directory, but for JAR consoles a cover already
        // extracted under the same sanitized name is still returned, because that check runs
        // before the archive is opened.
        return resolveCover(context, mockGame)
    }

    // ======================================================================
    // JAR EXTRACTION AND CACHING
    // ======================================================================
    fun getOrExtractJarCover(context: Context, jarFile: File): File? {
        val baseName = jarFile.nameWithoutExtension
        // Characters outside letters, digits, underscore and hyphen become underscores, e.g. "My
        // Game!" gives "My_Game_", which names the cover file; different names can map to the same
        // file.
        val safeName = baseName.replace(Regex("[^a-zA-Z0-9_-]"), "_")
        
        val coverDir = File(context.filesDir, "covers")
        if (!coverDir.exists()) coverDir.mkdirs()
        
        val coverFile = File(coverDir, "$safeName.png")
        // A non-empty cover from an earlier extraction is reused without opening the archive.
        if (coverFile.exists() && coverFile.length() > 0) {
            return coverFile
        }

        if (!jarFile.exists() || !jarFile.isFile) return null

        try {
            ZipFile(jarFile).use { zipFile ->
                val entries = zipFile.entries()
                var iconEntry: ZipEntry? = null
                
                // Known icon names are tried first, in this order, at the archive root with or
                // without a leading slash.
                val possibleNames = listOf("icon.png", "i.png", "Icon.png", "icon.gif", "i.gif")
                for (name in possibleNames) {
                    val entry = zipFile.getEntry(name) ?: zipFile.getEntry("/$name")
                    if (entry != null && !entry.isDirectory) {
                        iconEntry = entry
                        break
                    }
                }

                // The fallback scan takes the first entry in archive order whose path ends in
                // icon.png or /i.png, or that is a PNG at the root.
                if (iconEntry == null) {
                    while (entries.hasMoreElements()) {
                        val e = entries.nextElement()
                        if (!e.isDirectory) {
                            val nameLower = e.name.lowercase()
                            if (nameLower.endsWith("icon.png") || nameLower.endsWith("/i.png") || (nameLower.endsWith(".png") && !nameLower.contains("/"))) {
                                iconEntry = e
                                break
                            }
                        }
                    }
                }

                if (iconEntry != null) {
                    zipFile.getInputStream(iconEntry).use { input ->
                        FileOutputStream(coverFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                    // This return leaves the function from inside the inline use blocks, which
                    // still close the streams and the archive.
                    return coverFile
                }
            }
        } catch (e: Throwable) {
            // Any failure, including a corrupt archive, is logged and yields null, so the caller
            // falls back to URL resolution. A partly written cover is removed.
            coverFile.delete()
            Log.w(TAG, "Jar icon extraction note: ${e.message}")
        }
        
        // Reached when the archive has no matching entry or extraction threw.
        return null
    }

    // ======================================================================
    // FILENAME CLEANING (LIBRETRO NAMING)
    // ======================================================================
    fun restoreLibretroName(name: String): String {
        // Rebuilds a libretro-style name from a file name in which spaces and parentheses became
        // underscores. Order matters: "___" must become ") (" before "__" becomes " (", or a
        // triple underscore would be split wrongly. Example: "Some_Game_-_Part_2__USA___Rev_1_"
        // becomes "Some_Game - Part_2 (USA) (Rev_1_", the trailing underscore closes the last
        // group, and the remaining underscores become spaces, giving "Some Game - Part 2 (USA)
        // (Rev 1)".
        var cleaned = name
        cleaned = cleaned.replace("_-_", " - ")
        cleaned = cleaned.replace("___", ") (")
        cleaned = cleaned.replace("__", " (")

        if (cleaned.endsWith("_")) {
            cleaned = cleaned.dropLast(1) + ")"
        }

        cleaned = cleaned.replace("_", " ")
        // Collapses runs of whitespace left by the replacements, such as double spaces when the
        // name already held spaces.
        cleaned = cleaned.replace(Regex("\\s+"), " ").trim()

        val openCount = cleaned.count { it == '(' }
        val closeCount = cleaned.count { it == ')' }
        // Adds a single closing parenthesis when opening ones outnumber closing ones, e.g. "Game
        // (USA" becomes "Game (USA)".
        if (openCount > closeCount) {
            cleaned += ")"
        }

        return cleaned
    }

    // ======================================================================
    // CONSOLE MATCHERS / REGIONS
    // ======================================================================
    private fun resolveLibretroCover(consoleFolder: String, nameWithoutExt: String, title: String): String {
        val restoredName = restoreLibretroName(nameWithoutExt)
        // Uri.encode turns spaces into %20; the console folder arrives already encoded and is not
        // encoded again.
        val encodedName = Uri.encode(restoredName)
        return "https://thumbnails.libretro.com/$consoleFolder/Named_Boxarts/$encodedName.png"
    }

    private fun resolvePs2Cover(nameWithoutExt: String, title: String): String {
        val nameLower = nameWithoutExt.lowercase()
        
        // A fixed set of titles is matched by substring of the lowercased file name, accepting
        // both underscore and space forms; branches are checked top-down, so a name containing two
        // keys gets the earlier one.
        return when {
            nameLower.contains("vice_city") || nameLower.contains("vice city") -> {
                "https://thumbnails.libretro.com/Sony%20-%20PlayStation%202/Named_Boxarts/Grand%20Theft%20Auto%20-%20Vice%20City%20(USA)%20(v1.40).png"
            }
            nameLower.contains("downhill") -> {
                "https://thumbnails.libretro.com/Sony%20-%20PlayStation%202/Named_Boxarts/Downhill%20Domination%20(USA).png"
            }
            nameLower.contains("san_andreas") || nameLower.contains("san andreas") -> {
                "https://thumbnails.libretro.com/Sony%20-%20PlayStation%202/Named_Boxarts/Grand%20Theft%20Auto%20-%20San%20Andreas%20(USA)%20(v1.03).png"
            }
            nameLower.contains("tekken") -> {
                "https://thumbnails.libretro.com/Sony%20-%20PlayStation%202/Named_Boxarts/Tekken%205%20(USA).png"
            }
            nameLower.contains("god_of_war") || nameLower.contains("god of war") -> {
                "https://thumbnails.libretro.com/Sony%20-%20PlayStation%202/Named_Boxarts/God%20of%20War%20(USA).png"
            }
            nameLower.contains("most_wanted") || nameLower.contains("most wanted") -> {
                "https://thumbnails.libretro.com/Sony%20-%20PlayStation%202/Named_Boxarts/Need%20for%20Speed%20-%20Most%20Wanted%20(USA).png"
            }
            else -> {
                // Other names are restored as libretro names and given a " (USA)" region when they
                // have no parenthesized tag, e.g. "Some_Game" gives "Some Game (USA)".
                var restoredName = restoreLibretroName(nameWithoutExt)
                if (!restoredName.contains("(")) {
                    restoredName += " (USA)"
                }
                "https://thumbnails.libretro.com/Sony%20-%20PlayStation%202/Named_Boxarts/${Uri.encode(restoredName)}.png"
            }
        }
    }

    // ======================================================================
    // CACHE MANAGERS
    // ======================================================================
    fun saveCoverUrl(context: Context, console: String, fileName: String, coverUrl: String) {
        // Blank URLs are ignored so they never shadow a real cover.
        if (coverUrl.isBlank()) return
        
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only the last path segment is kept, e.g. "roms/Game.zip " gives the keys "Game.zip" and
        // "Game"; no title key is written, so title lookups reach these entries only through the
        // normalized map.
        val cleanFileName = File(fileName.trim()).name
        val nameWithoutExt = File(fileName.trim()).nameWithoutExtension
        
        // Cache aggressively using multiple keys
        memoryCache[cleanFileName] = coverUrl
        memoryCache[nameWithoutExt] = coverUrl
        val normName = norm(nameWithoutExt)
        if (normName.isNotEmpty()) normalizedCache[normName] = coverUrl
        
        // apply() writes to disk asynchronously, but the memory maps already hold the URL, so
        // lookups in this process see it at once.
        prefs.edit().putString(cleanFileName, coverUrl).putString(nameWithoutExt, coverUrl).apply()
    }

    private fun getCachedCoverUrl(context: Context, fileName: String, title: String, nameWithoutExt: String): String? {
        // Raw memory keys are tried in the order file name, name without extension, title.
        var memUrl = memoryCache[fileName] ?: memoryCache[nameWithoutExt] ?: memoryCache[title]
        if (!memUrl.isNullOrBlank()) return memUrl

        // Match by normalized names
        val normFile = norm(nameWithoutExt)
        val normTitle = norm(title)
        
        var normMemUrl = normalizedCache[normFile] ?: normalizedCache[normTitle]
        if (!normMemUrl.isNullOrBlank()) return normMemUrl
        
        // Substring matching needs at least four characters so very short names do not match
        // unrelated keys; e.g. "gameone" matches a stored "gameoneusa". When several keys match,
        // the result is whichever entry the map's unspecified iteration order yields first.
        if (normFile.length >= 4) {
            normalizedCache.entries.firstOrNull { (k, _) -> k.contains(normFile) || normFile.contains(k) }?.value?.let {
                if (it.isNotBlank()) return it
            }
        }
        if (normTitle.length >= 4) {
            normalizedCache.entries.firstOrNull { (k, _) -> k.contains(normTitle) || normTitle.contains(k) }?.value?.let {
                if (it.isNotBlank()) return it
            }
        }

        // Disk is the last step and matches only exact raw keys, with no normalized or substring
        // matching.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val diskUrl = prefs.getString(fileName, null)
            ?: prefs.getString(nameWithoutExt, null)
            ?: prefs.getString(title, null)
            
        if (!diskUrl.isNullOrBlank()) {
            // A disk hit is copied into memory under the file keys only, so later calls for the
            // same file skip the preferences read.
            memoryCache[fileName] = diskUrl
            memoryCache[nameWithoutExt] = diskUrl
            return diskUrl
        }

        return null
    }

    // ======================================================================
    // CATALOG COVER SYNC
    // ======================================================================
    suspend fun syncCatalogCovers(context: Context) {
        // Returns at once after one successful sync in this process.
        if (hasSyncedFromBackend) return
        
        withContext(Dispatchers.IO) {
            try {
                // Requests up to 400 catalog games on the IO dispatcher; any exception, including
                // a network failure, is logged and leaves the flag unset.
                val games = RetrofitClient.api.getGames(limit = 400)
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                val editor = prefs.edit()
                
                for (game in games) {
                    val coverUrl = game.coverImageUrl
                    if (!coverUrl.isNullOrBlank()) {
                        val rawFileName = game.romFileName.trim()
                        val nameWithoutExt = File(rawFileName).nameWithoutExtension
                        val title = game.title.trim()
                        
                        // Cache memory. A blank ROM name gives no file keys: "" would match
                        // every title-only lookup.
                        if (nameWithoutExt.isNotEmpty()) {
                            memoryCache[rawFileName] = coverUrl
                            memoryCache[nameWithoutExt] = coverUrl
                        }
                        // The title key is written for every game that has a cover URL.
                        memoryCache[title] = coverUrl
                        
                        // Cache normalized
                        val normFile = norm(nameWithoutExt)
                        val normTitle = norm(title)
                        if (normFile.isNotEmpty()) normalizedCache[normFile] = coverUrl
                        if (normTitle.isNotEmpty()) normalizedCache[normTitle] = coverUrl
                        
                        // Cache in disk
                        if (nameWithoutExt.isNotEmpty()) {
                            editor.putString(rawFileName, coverUrl)
                            editor.putString(nameWithoutExt, coverUrl)
                        }
                        editor.putString(title, coverUrl)
                    }
                }
                // All preference writes go through one editor and are applied together after the
                // loop.
                editor.apply()
                hasSyncedFromBackend = true
                Log.i(TAG, "Successfully synced and cached ${games.size} covers from server")
            } catch (e: Exception) {
                Log.w(TAG, "Catalog cover sync notice: ${e.message}")
            }
        }
    }
}

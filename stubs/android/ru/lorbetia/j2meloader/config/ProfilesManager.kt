// Stand-in for the J2ME runtime's profile store (a host program, not rebuilt here): a profile is
// the JSON file config.json in its folder.
package ru.lorbetia.j2meloader.config

import com.google.gson.GsonBuilder
import com.google.gson.InstanceCreator
import com.google.gson.JsonParseException
import java.io.File

object ProfilesManager {
    private const val CONFIG_FILE = "config.json"

    /** The profile saved in [dir], or null when there is none or it can't be read. */
    @JvmStatic
    fun loadConfig(dir: File): ProfileModel? {
        val file = File(dir, CONFIG_FILE)
        if (!file.isFile) return null
        return try {
            GsonBuilder()
                .registerTypeAdapter(ProfileModel::class.java, InstanceCreator { ProfileModel(dir) })
                .create()
                .fromJson(file.readText(), ProfileModel::class.java)
        } catch (e: JsonParseException) {
            null
        }
    }

    @JvmStatic
    fun saveConfig(profile: ProfileModel) {
        profile.dir.mkdirs()
        File(profile.dir, CONFIG_FILE).writeText(GsonBuilder().setPrettyPrinting().create().toJson(profile))
    }
}

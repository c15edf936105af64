// Stand-in for the J2ME runtime's settings (a host program, not rebuilt here): where its
// per-MIDlet configuration folders live, under the application's external files folder.
package ru.lorbetia.j2meloader.config

import android.content.Context
import java.io.File
import javax.microedition.util.ContextHolder

object Config {
    @JvmStatic
    fun getConfigsDir(): String {
        val context = ContextHolder.getApplication() as Context
        return File(context.getExternalFilesDir(null), "J2ME-Loader/configs").path
    }
}

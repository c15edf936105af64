// Stand-in for the J2ME runtime's file helpers (a host program, not rebuilt here).
package ru.lorbetia.j2meloader.util

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object FileUtils {
    @JvmStatic
    fun copyFileUsingChannel(source: File, dest: File) {
        FileInputStream(source).channel.use { src ->
            FileOutputStream(dest).channel.use { dst -> dst.transferFrom(src, 0, src.size()) }
        }
    }
}

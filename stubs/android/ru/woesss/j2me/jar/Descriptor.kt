// Stand-in for the J2ME runtime's MIDlet suite descriptor (a host program, not rebuilt here): it
// reads the attributes of a JAR manifest (or of a JAD file) and writes them back out as the
// descriptor that the runtime reads beside the converted classes.
package ru.woesss.j2me.jar

import java.io.File

class Descriptor(file: File, isJad: Boolean) {
    val attributes = LinkedHashMap<String, String>()

    init {
        var last: String? = null
        for (line in file.readLines(Charsets.UTF_8)) {
            val key = last
            // A manifest wraps long values onto lines that begin with one space.
            if (!isJad && line.startsWith(" ") && key != null) {
                attributes[key] = attributes[key] + line.substring(1)
                continue
            }
            val colon = line.indexOf(':')
            last = if (colon > 0) line.substring(0, colon).trim() else null
            if (last != null) attributes[last] = line.substring(colon + 1).trim()
        }
    }

    fun writeTo(file: File) {
        file.writeText(attributes.entries.joinToString("") { "${it.key}: ${it.value}\n" })
    }
}

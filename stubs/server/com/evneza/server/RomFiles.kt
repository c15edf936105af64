// Part of the app's server stand-in (see StubServer.kt): the small ROM files and placeholder cover
// images it serves, made at start from each game's console and title (no real game or art), and
// the multipart/form-data reading its save upload needs.
package com.evneza.server

import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import javax.imageio.ImageIO
import kotlin.random.Random

object RomFiles {
    /** Bytes fixed by the title, so every download of a game fetches the same file. */
    fun make(console: String, title: String, fileName: String): ByteArray {
        val random = Random(title.hashCode())
        return when (fileName.substringAfterLast('.').lowercase()) {
            "jar" -> jar(title)
            // iNES header: one 16 KB program bank, one 8 KB character bank.
            "nes" -> byteArrayOf(0x4E, 0x45, 0x53, 0x1A, 1, 1) + ByteArray(10) + random.nextBytes(16384 + 8192)
            "iso" -> random.nextBytes(65536)
            "gba" -> random.nextBytes(16384)
            else -> random.nextBytes(32768)
        }
    }

    /** A MIDlet suite: manifest, one class and an icon. */
    private fun jar(title: String): ByteArray {
        val manifest = Manifest().apply {
            mainAttributes.putValue("Manifest-Version", "1.0")
            mainAttributes.putValue("MIDlet-Name", title)
            mainAttributes.putValue("MIDlet-Vendor", "Evneza")
            mainAttributes.putValue("MIDlet-Version", "1.0")
            mainAttributes.putValue("MIDlet-1", "$title,/icon.png,Game")
            mainAttributes.putValue("MicroEdition-Profile", "MIDP-2.0")
            mainAttributes.putValue("MicroEdition-Configuration", "CLDC-1.1")
        }
        val out = ByteArrayOutputStream()
        JarOutputStream(out, manifest).use { jar ->
            jar.putNextEntry(JarEntry("Game.class"))
            jar.write(emptyClass("Game", "javax/microedition/midlet/MIDlet"))
            jar.putNextEntry(JarEntry("icon.png"))
            jar.write(placeholderPng("jar"))
        }
        return out.toByteArray()
    }

    /** A class file (version 50, which dx reads) with no members. */
    private fun emptyClass(name: String, superName: String): ByteArray {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).use {
            it.writeInt(0xCAFEBABE.toInt()); it.writeShort(0); it.writeShort(50)
            it.writeShort(5) // constant pool: #1 name, #2 its class, #3 super name, #4 its class
            it.writeByte(1); it.writeUTF(name); it.writeByte(7); it.writeShort(1)
            it.writeByte(1); it.writeUTF(superName); it.writeByte(7); it.writeShort(3)
            it.writeShort(0x21); it.writeShort(2); it.writeShort(4)
            repeat(4) { _ -> it.writeShort(0) } // no interfaces, fields, methods, attributes
        }
        return out.toByteArray()
    }

    /** A solid cover-shaped image, one colour a console. */
    fun placeholderPng(console: String): ByteArray {
        val colors = intArrayOf(0xC0392B, 0x2471A3, 0x229954, 0x7D3C98, 0xD68910, 0x17A589)
        val image = BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB)
        val rgb = colors[Math.floorMod(console.hashCode(), colors.size)]
        for (x in 0 until 60) for (y in 0 until 80) image.setRGB(x, y, rgb)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}

class Part(val bytes: ByteArray) {
    fun text() = bytes.toString(Charsets.UTF_8)
}

object Multipart {
    /** The parts of a multipart/form-data body by field name. */
    fun parse(ex: HttpExchange): Map<String, Part> {
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").substringBefore(';').trim('"')
        if (boundary.isEmpty()) return emptyMap()
        // ISO-8859-1 maps each byte to one char and back, so file bytes pass through unchanged.
        val body = ex.requestBody.readBytes().toString(Charsets.ISO_8859_1)
        return body.split("--$boundary").mapNotNull { chunk ->
            val head = chunk.substringBefore("\r\n\r\n", "")
            val name = Regex("[; ]name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to Part(chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }
}

// Stand-in for the PS2 emulator core (an engine, not rebuilt here): only the members the app calls.
// It runs a stand-in VM on its own thread for the disc it is given: 60 frames a second (240 with
// fast-forward), an FPS reading measured over the last second, and two pads whose position moves
// one step a frame while a d-pad direction (key codes 19-22) or, in proportion to its range, a
// left-stick direction (110-113) is held. Pad 2 counts only after enablePad2. It draws nothing.
// A state is "P2ST", the disc's CRC32, the frame count, then x and y of pads 1 and 2 (big-endian);
// slots are files under <data root>/sstates, one per disc and slot, and slot 1 is the autosave.
package kr.co.iefriends.pcsx2v2

import java.io.File
import java.nio.ByteBuffer
import java.util.zip.CRC32

object NativeApp {
    private val lock = Object()
    private var dataRoot = File(System.getProperty("java.io.tmpdir"), "pcsx2")
    private var disc: File? = null
    private var discCrc = 0
    private var thread: Thread? = null
    @Volatile private var running = false
    @Volatile private var paused = false
    @Volatile private var fastForward = false
    @Volatile private var pad2Enabled = false
    @Volatile private var fps = 0f
    private var frames = 0L
    private val position = FloatArray(4)
    private val held = Array(2) { HashMap<Int, Int>() }

    @JvmStatic
    fun initialize(dataRootPath: String) {
        dataRoot = File(dataRootPath)
    }

    /** Boots the disc at [path] and runs it; false when it can't be read. */
    @JvmStatic
    fun runVMThread(path: String): Boolean {
        shutdown()
        val file = File(path)
        if (!file.canRead()) return false
        val crc = CRC32()
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 20)
            crc.update(buffer, 0, input.read(buffer).coerceAtLeast(0))
        }
        synchronized(lock) {
            disc = file
            discCrc = crc.value.toInt()
            frames = 0
            position.fill(0f)
            held.forEach { it.clear() }
        }
        running = true
        paused = false
        pad2Enabled = false
        thread = Thread(::loop, "pcsx2-vm").apply { isDaemon = true; start() }
        return true
    }

    @JvmStatic
    fun pause() { paused = true }

    @JvmStatic
    fun resume() { paused = false }

    @JvmStatic
    fun shutdown() {
        running = false
        thread?.join(1000)
        thread = null
        fps = 0f
    }

    @JvmStatic
    fun getFPS(): Float = fps

    @JvmStatic
    fun setFastForward(enabled: Boolean) { fastForward = enabled }

    @JvmStatic
    fun enablePad2() {
        check(running) { "VM not running" }
        pad2Enabled = true
    }

    @JvmStatic
    fun setPadButton(pad: Int, key: Int, range: Int, pressed: Boolean) {
        synchronized(lock) { if (pressed) held[pad][key] = range else held[pad].remove(key) }
    }

    @JvmStatic
    fun getSaveStatePath(slot: Int): String =
        File(dataRoot, "sstates/${checkNotNull(disc) { "No disc" }.name}.$slot.p2s").path

    @JvmStatic
    fun saveStateToSlot(slot: Int): Boolean = synchronized(lock) {
        if (disc == null) return false
        val state = ByteBuffer.allocate(32).put("P2ST".toByteArray()).putInt(discCrc).putLong(frames)
        position.forEach { state.putFloat(it) }
        File(getSaveStatePath(slot)).apply { parentFile?.mkdirs() }.writeBytes(state.array())
        true
    }

    @JvmStatic
    fun loadStateFromSlot(slot: Int): Boolean = synchronized(lock) {
        val file = if (disc == null) return false else File(getSaveStatePath(slot))
        if (!file.isFile || file.length() != 32L) return false
        val state = ByteBuffer.wrap(file.readBytes())
        if (String(ByteArray(4).also { state.get(it) }) != "P2ST" || state.int != discCrc) return false
        frames = state.long
        for (i in position.indices) position[i] = state.float
        true
    }

    @JvmStatic
    fun hasAutosaveState(): Boolean = disc != null && File(getSaveStatePath(1)).isFile

    @JvmStatic
    fun loadAutosaveState(): Boolean = loadStateFromSlot(1)

    private fun loop() {
        var windowStart = System.nanoTime()
        var windowFrames = 0
        while (running) {
            val frameStart = System.nanoTime()
            if (!paused) {
                synchronized(lock) {
                    for (pad in 0..1) {
                        if (pad == 1 && !pad2Enabled) continue
                        position[pad * 2] += step(pad, 22, 111) - step(pad, 21, 113)
                        position[pad * 2 + 1] += step(pad, 20, 112) - step(pad, 19, 110)
                    }
                    frames++
                }
                windowFrames++
            }
            if (frameStart - windowStart >= 1_000_000_000L) {
                fps = windowFrames * 1e9f / (frameStart - windowStart)
                windowStart = frameStart
                windowFrames = 0
            }
            val frameNanos = if (fastForward) 1_000_000_000L / 240 else 1_000_000_000L / 60
            val left = frameNanos - (System.nanoTime() - frameStart)
            if (left > 0) Thread.sleep(left / 1_000_000, (left % 1_000_000).toInt())
        }
    }

    private fun step(pad: Int, dpadKey: Int, stickKey: Int): Float =
        if (held[pad].containsKey(dpadKey)) 1f else (held[pad][stickKey] ?: 0) / 255f
}

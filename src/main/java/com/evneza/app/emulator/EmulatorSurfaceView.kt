package com.evneza.app.emulator

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Runnable supplies the render-thread body in run; the NetplaySurfaceReceiver callbacks only store
 * or forward host data for the client path of that loop.
 */
class EmulatorSurfaceView(context: Context) : SurfaceView(context), SurfaceHolder.Callback, Runnable, NetplaySurfaceReceiver {

    enum class CoreType { NES, SNES, GBA }
    /**
     * Set by startGame and used to choose which of the three wrappers every core call goes to;
     * stopGame does not reset it, so it keeps the last game's type.
     */
    var coreType: CoreType = CoreType.NES
        private set

    /**
     * startGame assigns only the wrapper that matches coreType, and only after the ROM has loaded;
     * stopGame nulls that same wrapper after destroying it.
     */
    private var nesEmulator: EmulatorWrapper? = null
    private var snesEmulator: LibretroWrapper? = null
    private var gbaEmulator: GbaEmulatorWrapper? = null

    /**
     * Reused for every frame: the core fills videoBuffer row by row and it is copied into bitmap,
     * so both must describe the same width times height (256x224 needs 57344 ints).
     */
    private var bitmap: Bitmap? = null
    private var videoBuffer: IntArray? = null

    /**
     * True from the first resumeEmulation until stopGame; the render loop exits once it turns
     * false.
     */
    @Volatile
    private var isRunning = false

    @Volatile
    private var isPaused = false
    /**
     * The render thread waits on this monitor in 100 ms slices while paused; resume, pause, stop,
     * saveState and loadState notify it so the thread reacts at once.
     */
    private val pauseLock = Object()
    private var renderThread: Thread? = null
    @Volatile
    private var isSurfaceValid = false
    private var audioTrack: AudioTrack? = null
    /**
     * Chosen per core in startGame and read by initAudio, so it has to be set before initAudio
     * runs.
     */
    private var coreSampleRate: Int = 44100

    @Volatile var isTurboMode: Boolean = false
    @Volatile var isFastForward: Boolean = false
    /**
     * Number of core frames run per loop iteration while fast forwarding, e.g. 3 runs three frames
     * and then sleeps only 1 ms.
     */
    @Volatile var fastForwardSpeed: Int = 3

    @Volatile var isRewinding: Boolean = false
    /**
     * Counts normal frames since the last rewind snapshot and resets at the capture interval.
     */
    private var rewindCaptureTimer: Int = 0

    /**
     * Kept so pauseEmulation, stopGame and resetGame can write battery RAM back; only the GBA and
     * NES branches ever use it.
     */
    private var batteryPath: String? = null

    var netplayManager: NetplayManager? = null
    /**
     * Called once per iteration for player 1's button mask; when null the mask is 0.
     */
    private var inputStateProvider: (() -> Int)? = null
    private var player2InputStateProvider: (() -> Int)? = null
    /**
     * Guards each core call and the rewind list's capture and trim, and is public so other code
     * can hold the core still across several calls.
     */
    val coreSyncLock = Any()
    /**
     * Counts client iterations since the last send, so input is resent at least every 30
     * iterations even when unchanged.
     */
    private var clientInputSendCount: Int = 0
    /**
     * Written by the netplay callbacks and read by the client branch of run, hence volatile.
     */
    @Volatile var latestRemoteFrame: Bitmap? = null
    /**
     * Starts at -1, which no button mask read here produces, so the first client iteration always
     * sends.
     */
    private var lastSentClientBits: Int = -1

    /**
     * Handoff slots for SNES saves: the caller publishes the path under saveSyncObject, and the
     * render thread sets the result, clears the path and notifies.
     */
    @Volatile private var pendingSavePath: String? = null
    @Volatile private var pendingSaveResult: Boolean? = null
    private val saveSyncObject = Object()

    /**
     * Same handoff as the save slots, used by loadState and served by processPendingStateRequests.
     */
    @Volatile private var pendingLoadPath: String? = null
    @Volatile private var pendingLoadResult: Boolean? = null
    private val loadSyncObject = Object()

    override fun onRemoteFrameReceived(bmp: Bitmap) {
        // Only stores the reference; the client branch of run draws it on its next iteration.
        latestRemoteFrame = bmp
    }

    override fun onRemoteAudioReceived(audio: ByteArray) {
        // Non-blocking, so when the track's buffer has less free space the chunk is only partly
        // written and the rest is not retried.
        audioTrack?.write(audio, 0, audio.size, AudioTrack.WRITE_NON_BLOCKING)
    }

    override fun onNetplayDisconnected() {
        // Drops the last host frame so it is not kept after the link ends.
        latestRemoteFrame = null
    }

    fun setInputStateProvider(provider: () -> Int) {
        inputStateProvider = provider
    }

    fun setPlayer2InputStateProvider(provider: () -> Int) {
        player2InputStateProvider = provider
    }

    private val framePaint = Paint().apply {
        isFilterBitmap = false // Disables filtering for pixel perfection
    }
    /**
     * Allocated once and reset in drawFrame so drawing a frame does not allocate rectangles.
     */
    private val srcRect = Rect()
    private val dstRect = Rect()

    init {
        // Registers the callbacks that keep isSurfaceValid in step with the surface's lifetime.
        holder.addCallback(this)
    }

    /**
     * GBA is tested first, then SNES, and anything else is run as NES, e.g. "game.smc" with
     * console "gba" loads the GBA core. Any create or load failure returns early with no core
     * assigned, no audio opened and no thread started; resetGame calls stopGame before calling
     * this.
     */
    fun startGame(romPath: String, romData: ByteArray, statePath: String?, batteryPath: String?, console: String? = null) {
        // Lowercased so extensions such as ".GBA" or ".SFC" still match.
        val fileExt = romPath.lowercase()
        val consoleLower = console?.lowercase() ?: ""
        val isGba = fileExt.endsWith(".gba") || consoleLower == "gba"
        val isSnes = fileExt.endsWith(".sfc") || fileExt.endsWith(".smc") || consoleLower == "snes"
        
        this.batteryPath = batteryPath
        val fw: Int
        val fh: Int
        if (isGba) {
            coreType = CoreType.GBA
            // The GBA and SNES cores are loaded from a native library path and receive the ROM as
            // a file path, while the NES core takes the romData bytes.
            val coreLibPath = File(context.applicationInfo.nativeLibraryDir, "libmgba_libretro.so")
            Log.i("EmulatorSurfaceView", "Loading mGBA core: ${coreLibPath.absolutePath} for $romPath")
            val gba = GbaEmulatorWrapper(coreLibPath.absolutePath)
            if (!gba.create()) {
                Log.e("EmulatorSurfaceView", "Failed to create mGBA emulator: ${gba.getLastError()}")
                return
            }
            if (!gba.loadRom(romPath)) {
                Log.e("EmulatorSurfaceView", "Failed to load GBA ROM: ${gba.getLastError()}")
                gba.destroy()
                return
            }
            batteryPath?.let { gba.loadBattery(it) }
            statePath?.let { gba.loadState(it) }
            gbaEmulator = gba
            fw = gba.getVideoWidth()
            fh = gba.getVideoHeight()
            // A rate outside 8000..96000, e.g. 0, becomes 44100; a valid report such as 32768 is
            // kept.
            coreSampleRate = gba.getSampleRate().takeIf { it in 8000..96000 } ?: 44100
        } else if (isSnes) {
            coreType = CoreType.SNES
            val coreLibPath = File(context.applicationInfo.nativeLibraryDir, "libbsnes_libretro.so")
            Log.i("EmulatorSurfaceView", "Loading SNES core: ${coreLibPath.absolutePath} for $romPath")
            val snes = LibretroWrapper(coreLibPath.absolutePath)
            if (!snes.create()) {
                Log.e("EmulatorSurfaceView", "Failed to create SNES emulator: ${snes.getLastError()}")
                return
            }
            if (!snes.loadRom(romPath)) {
                Log.e("EmulatorSurfaceView", "Failed to load SNES ROM: ${snes.getLastError()}")
                snes.destroy()
                return
            }
            // The SNES branch loads no battery file, only an optional save state.
            statePath?.let { snes.loadState(it) }
            snesEmulator = snes
            fw = snes.getVideoWidth()
            fh = snes.getVideoHeight()
            
            // Fall back to 32041 Hz when the core reports an out-of-range sample rate
            coreSampleRate = snes.getSampleRate().takeIf { it in 8000..96000 } ?: 32041
        } else {
            coreType = CoreType.NES
            Log.i("EmulatorSurfaceView", "Loading QuickNES core for $romPath")
            val nes = EmulatorWrapper()
            if (!nes.create()) {
                Log.e("EmulatorSurfaceView", "Failed to create QuickNES emulator: ${nes.getLastError()}")
                return
            }
            if (!nes.loadRom(romData)) {
                Log.e("EmulatorSurfaceView", "Failed to load NES ROM: ${nes.getLastError()}")
                nes.destroy()
                return
            }
            batteryPath?.let { nes.loadBatteryRam(it) }
            statePath?.let { nes.loadState(it) }
            nesEmulator = nes
            fw = nes.getVideoWidth()
            fh = nes.getVideoHeight()
            // The NES rate is fixed here rather than queried from the core.
            coreSampleRate = 44100
        }

        Log.i("EmulatorSurfaceView", "Initial core geometry: $fw x $fh, sampleRate=$coreSampleRate (coreType=$coreType)")
        // With a zero size the buffers are left as they are; renderAndDrawCurrentFrame allocates
        // them later from the size the core reports then.
        if (fw > 0 && fh > 0) {
            videoBuffer = IntArray(fw * fh)
            bitmap = Bitmap.createBitmap(fw, fh, Bitmap.Config.ARGB_8888)
        }

        // Audio is opened before the thread starts, so the loop's first audio write already has a
        // track.
        initAudio()
        resumeEmulation()
    }

    /**
     * Releases any existing track first, because the sample rate may differ from the previous
     * game's, then builds a streaming stereo 16-bit track at coreSampleRate.
     */
    private fun initAudio() {
        try {
            audioTrack?.apply {
                stop()
                release()
            }
        } catch (e: Exception) {
            // Ignore
        }
        audioTrack = null

        val sampleRate = coreSampleRate

        val channelConfig = AudioFormat.CHANNEL_OUT_STEREO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT

        val minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        // Sample rate times 2 channels times 2 bytes times 0.2 s, e.g. 44100 gives 35280 bytes.
        val desiredBufferSize = (sampleRate * 2 * 2 * 0.2).toInt() // Approx. 200ms of stereo 16-bit audio
        // The larger of three times the platform minimum and about 200 ms wins, e.g. a minimum of
        // 14000 gives 42000 bytes, while a smaller minimum leaves 35280.
        val audioBufferSize = if (minBufferSize > 0) {
            maxOf(minBufferSize * 3, desiredBufferSize)
        } else {
            // getMinBufferSize returns a negative error code when it cannot size the buffer, so at
            // least 8192 bytes are used then.
            maxOf(8192, desiredBufferSize) // Adequate dynamic buffer size fallback
        }

        try {
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()

            val format = AudioFormat.Builder()
                .setSampleRate(sampleRate)
                .setEncoding(audioFormat)
                .setChannelMask(channelConfig)
                .build()

            audioTrack = AudioTrack.Builder()
                .setAudioAttributes(attributes)
                .setAudioFormat(format)
                .setBufferSizeInBytes(audioBufferSize)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()

            // At 44100 Hz this is 735 * 4 = 2940 shorts, i.e. 1470 stereo samples or about 33 ms
            // of silence queued before play starts.
            val silentBuffer = ShortArray(sampleRate / 60 * 2 * 2)
            audioTrack?.write(silentBuffer, 0, silentBuffer.size, AudioTrack.WRITE_BLOCKING)

            // If the builder throws, audioTrack stays null and every later audio write is skipped
            // through the safe calls.
            audioTrack?.play()
            Log.i("EmulatorSurfaceView", "AudioTrack started: rate=$sampleRate Hz, bufferSize=$audioBufferSize bytes")
        } catch (e: Exception) {
            Log.e("EmulatorSurfaceView", "Failed to initialize AudioTrack: ${e.message}", e)
        }
    }

    /**
     * The first call after startGame creates the thread; later calls only clear isPaused and wake
     * the parked thread. Audio playback is resumed in both cases.
     */
    fun resumeEmulation() {
        if (!isRunning) {
            isRunning = true
            isPaused = false
            // A new Thread is created every time isRunning was false, that is on each start after
            // stopGame.
            renderThread = Thread(this, "EvnezaRenderThread")
            renderThread?.start()
        } else {
            isPaused = false
            synchronized(pauseLock) {
                pauseLock.notifyAll()
            }
        }
        try {
            audioTrack?.play()
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * The optional autosave runs before isPaused is set and uses an 800 ms timeout; the battery
     * write afterwards is skipped for SNES.
     */
    fun pauseEmulation(autoSavePath: String? = null) {
        if (isRunning) {
            if (autoSavePath != null) {
                saveState(autoSavePath, timeoutMs = 800L)
            }
            isPaused = true
            synchronized(pauseLock) {
                pauseLock.notifyAll()
            }
            try {
                audioTrack?.pause()
            } catch (e: Exception) {
                // Ignore
            }
            batteryPath?.let { path ->
                synchronized(coreSyncLock) {
                    if (coreType == CoreType.GBA) {
                        gbaEmulator?.saveBattery(path)
                    } else if (coreType == CoreType.NES) {
                        nesEmulator?.saveBatteryRam(path)
                    }
                }
            }
        }
    }

    /**
     * GBA and NES save directly on the caller's thread under coreSyncLock. SNES saves go through
     * the render thread: they fail with false when that thread is not alive, and they return false
     * on timeout, in which case the path stays queued and the thread may still write the file
     * later.
     */
    fun saveState(path: String, timeoutMs: Long = 1000L): Boolean {
        if (coreType == CoreType.SNES) {
            if (isRunning && renderThread?.isAlive == true) {
                // Called from the render thread itself, waiting would block the very thread that
                // must serve the request, so it saves directly.
                if (Thread.currentThread() == renderThread) {
                    synchronized(coreSyncLock) {
                        return snesEmulator?.saveState(path) ?: false
                    }
                }
                synchronized(saveSyncObject) {
                    // The result is cleared before the path is published, so a result left over
                    // from an earlier request is never returned.
                    pendingSaveResult = null
                    pendingSavePath = path
                }
                // Waking pauseLock lets a paused render thread serve the request now instead
                // of after its 100 ms wait. saveSyncObject is not held meanwhile: the paused
                // render thread holds pauseLock while it publishes under saveSyncObject.
                synchronized(pauseLock) {
                    pauseLock.notifyAll()
                }
                synchronized(saveSyncObject) {
                    try {
                        // Skips waiting if the render thread already finished and cleared the path
                        // between the two synchronized blocks.
                        if (pendingSavePath != null) saveSyncObject.wait(timeoutMs)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                    // Still null after the wait, i.e. timed out, so it reports false.
                    return pendingSaveResult ?: false
                }
            }
            // Reached for SNES before startGame, after stopGame, or after the render thread has
            // died.
            Log.w("EmulatorSurfaceView", "Cannot save SNES state: isRunning=$isRunning, renderThread=$renderThread, isAlive=${renderThread?.isAlive}")
            return false
        } else {
            synchronized(coreSyncLock) {
                return when (coreType) {
                    CoreType.GBA -> gbaEmulator?.saveState(path) ?: false
                    CoreType.NES -> nesEmulator?.saveState(path) ?: false
                    else -> false
                }
            }
        }
    }

    /**
     * Same flow as saveState, using the load slots and loadSyncObject.
     */
    fun loadState(path: String, timeoutMs: Long = 1000L): Boolean {
        if (coreType == CoreType.SNES) {
            if (isRunning && renderThread?.isAlive == true) {
                if (Thread.currentThread() == renderThread) {
                    synchronized(coreSyncLock) {
                        return snesEmulator?.loadState(path) ?: false
                    }
                }
                synchronized(loadSyncObject) {
                    pendingLoadResult = null
                    pendingLoadPath = path
                }
                synchronized(pauseLock) {
                    pauseLock.notifyAll()
                }
                synchronized(loadSyncObject) {
                    try {
                        // Skips waiting when the render thread has already served the request and
                        // cleared the path.
                        if (pendingLoadPath != null) loadSyncObject.wait(timeoutMs)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                    return pendingLoadResult ?: false
                }
            }
            Log.w("EmulatorSurfaceView", "Cannot load SNES state: render thread is not active")
            return false
        } else {
            synchronized(coreSyncLock) {
                return when (coreType) {
                    CoreType.GBA -> gbaEmulator?.loadState(path) ?: false
                    CoreType.NES -> nesEmulator?.loadState(path) ?: false
                    else -> false
                }
            }
        }
    }

    /**
     * Runs on the render thread both inside the pause wait and once per loop iteration. A queued
     * save is served before a queued load, and both can be served in one call.
     */
    private fun processPendingStateRequests() {
        pendingSavePath?.let { path ->
            val success = synchronized(coreSyncLock) {
                when (coreType) {
                    CoreType.GBA -> gbaEmulator?.saveState(path) ?: false
                    CoreType.NES -> nesEmulator?.saveState(path) ?: false
                    CoreType.SNES -> snesEmulator?.saveState(path) ?: false
                }
            }
            // The result is published under saveSyncObject, so the waiter's null check and wait
            // cannot miss this notify.
            synchronized(saveSyncObject) {
                pendingSaveResult = success
                pendingSavePath = null
                saveSyncObject.notifyAll()
            }
        }

        pendingLoadPath?.let { path ->
            val success = synchronized(coreSyncLock) {
                when (coreType) {
                    CoreType.GBA -> gbaEmulator?.loadState(path) ?: false
                    CoreType.NES -> nesEmulator?.loadState(path) ?: false
                    CoreType.SNES -> snesEmulator?.loadState(path) ?: false
                }
            }
            if (success) {
                // Draws at once because a paused loop draws nothing else, so the screen would
                // otherwise keep showing the pre-load frame.
                renderAndDrawCurrentFrame()
            }
            synchronized(loadSyncObject) {
                pendingLoadResult = success
                pendingLoadPath = null
                loadSyncObject.notifyAll()
            }
        }
    }

    /**
     * Returns an in-memory state for the current core, or null when no core is set; rewind capture
     * uses it each interval.
     */
    fun saveStateMemory(): ByteArray? {
        synchronized(coreSyncLock) {
            return when (coreType) {
                CoreType.GBA -> gbaEmulator?.saveStateMemory()
                CoreType.NES -> nesEmulator?.saveStateMemory()
                CoreType.SNES -> snesEmulator?.saveStateMemory()
            }
        }
    }

    /**
     * Returns false when no core is set; the rewind branch of run calls it with a stored snapshot.
     */
    fun loadStateMemory(data: ByteArray): Boolean {
        synchronized(coreSyncLock) {
            return when (coreType) {
                CoreType.GBA -> gbaEmulator?.loadStateMemory(data) ?: false
                CoreType.NES -> nesEmulator?.loadStateMemory(data) ?: false
                CoreType.SNES -> snesEmulator?.loadStateMemory(data) ?: false
            }
        }
    }

    /**
     * Oldest snapshot at index 0, capped by dropping the oldest. With one frame per 16 ms loop,
     * NES captures every 8 frames cover about 1440 frames (23 s) and the other cores' 12-frame
     * interval about 2160 frames (35 s).
     */
    private val rewindHistory = mutableListOf<ByteArray>()
    private val MAX_REWIND_STATES = 180
    /**
     * Index of the snapshot the rewind branch loads next, or -1 when the history is empty.
     */
    private var rewindCursor = -1

    /**
     * Refused while netplay is connected; starts from the newest snapshot.
     */
    fun startRewind() {
        if (netplayManager?.isConnected() == true) return
        isRewinding = true
        rewindCursor = rewindHistory.size - 1
    }

    /**
     * Keeps entries 0..rewindCursor, e.g. 180 entries with the cursor at 119 drop 60 and leave
     * 120, so the next capture is appended after the point rewinding reached.
     */
    fun stopRewind() {
        // Under coreSyncLock, as the render thread's capture is, so the trim cannot interleave
        // with it.
        if (isRewinding) synchronized(coreSyncLock) {
            isRewinding = false
            // If we rewound backward, trim any "future" states that were recorded after the cursor,
            // to create an alternate history timeline.
            val size = rewindHistory.size
            if (rewindCursor >= 0 && rewindCursor < size) {
                while (rewindHistory.size > rewindCursor + 1) {
                    rewindHistory.removeAt(rewindHistory.size - 1)
                }
            }
        }
    }

    /**
     * Returns the new state, or false without changing anything while netplay is connected.
     */
    fun toggleFastForward(): Boolean {
        if (netplayManager?.isConnected() == true) return false
        isFastForward = !isFastForward
        return isFastForward
    }

    /**
     * Turbo changes only how player 1's and player 2's held A, B, X and Y are pulsed in run.
     */
    fun toggleTurboMode(): Boolean {
        isTurboMode = !isTurboMode
        return isTurboMode
    }

    /**
     * Forwarded to whichever core coreType selects; does nothing when that wrapper is null.
     */
    fun setCheat(index: Int, enabled: Boolean, code: String) {
        synchronized(coreSyncLock) {
            when (coreType) {
                CoreType.GBA -> gbaEmulator?.setCheat(index, enabled, code)
                CoreType.NES -> nesEmulator?.setCheat(index, enabled, code)
                CoreType.SNES -> snesEmulator?.setCheat(index, enabled, code)
            }
        }
    }

    fun resetCheats() {
        synchronized(coreSyncLock) {
            when (coreType) {
                CoreType.GBA -> gbaEmulator?.resetCheats()
                CoreType.NES -> nesEmulator?.resetCheats()
                CoreType.SNES -> snesEmulator?.resetCheats()
            }
        }
    }

    /**
     * Restarts the same ROM with no save state; the battery path is captured first, stopGame
     * writes the battery for GBA and NES, and startGame reads it back.
     */
    fun resetGame(romPath: String, romData: ByteArray, console: String?) {
        val savedBatteryPath = batteryPath
        stopGame()
        startGame(romPath, romData, null, savedBatteryPath, console)
    }

    /**
     * The autosave comes first because an SNES save needs the render thread still running; the
     * thread is then stopped and joined before audio, rewind data and the core are released.
     */
    fun stopGame(autoSavePath: String? = null) {
        if (isRunning) {
            if (autoSavePath != null) {
                saveState(autoSavePath, timeoutMs = 800L)
            }
            isRunning = false
            isPaused = false
            synchronized(pauseLock) {
                pauseLock.notifyAll()
            }
            try {
                // Waits up to 1 s for the loop to exit; the method carries on after that even if
                // the thread is still alive.
                renderThread?.join(1000)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            renderThread = null
        }
        try {
            audioTrack?.stop()
        } catch (e: Exception) {}
        try {
            audioTrack?.release()
        } catch (e: Exception) {}
        audioTrack = null

        // Snapshots belong to this game's core, so they are dropped before another core can load
        // them.
        rewindHistory.clear()
        rewindCursor = -1
        isRewinding = false
        isFastForward = false
        
        // Battery RAM is written before destroy, while the core still holds it.
        synchronized(coreSyncLock) {
            when (coreType) {
                CoreType.GBA -> {
                    batteryPath?.let { gbaEmulator?.saveBattery(it) }
                    gbaEmulator?.destroy()
                    gbaEmulator = null
                }
                CoreType.NES -> {
                    batteryPath?.let { nesEmulator?.saveBatteryRam(it) }
                    nesEmulator?.destroy()
                    nesEmulator = null
                }
                CoreType.SNES -> {
                    snesEmulator?.destroy()
                    snesEmulator = null
                }
            }
        }
    }

    /**
     * Reads the core's current size (falling back to a fixed size per type when the wrapper is
     * null), replaces the buffers if it changed, has the core fill videoBuffer, copies it into
     * bitmap and draws. Nothing is drawn when renderVideo reports failure.
     */
    private fun renderAndDrawCurrentFrame() {
        val w = synchronized(coreSyncLock) { when (coreType) {
            CoreType.GBA -> gbaEmulator?.getVideoWidth() ?: 240
            CoreType.NES -> nesEmulator?.getVideoWidth() ?: 256
            CoreType.SNES -> snesEmulator?.getVideoWidth() ?: 256
        } }
        val h = synchronized(coreSyncLock) { when (coreType) {
            CoreType.GBA -> gbaEmulator?.getVideoHeight() ?: 160
            CoreType.NES -> nesEmulator?.getVideoHeight() ?: 240
            CoreType.SNES -> snesEmulator?.getVideoHeight() ?: 224
        } }

        if (w > 0 && h > 0) {
            // A size change, e.g. from 256x224 to 256x239, replaces both the pixel array and the
            // bitmap so they stay the same size.
            if (bitmap == null || bitmap!!.width != w || bitmap!!.height != h) {
                videoBuffer = IntArray(w * h)
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            }

            val vb = videoBuffer
            val bmp = bitmap
            if (vb != null && bmp != null) {
                val success = synchronized(coreSyncLock) {
                    when (coreType) {
                        CoreType.GBA -> gbaEmulator?.renderVideo(vb) ?: false
                        CoreType.NES -> nesEmulator?.renderVideo(vb) ?: false
                        CoreType.SNES -> snesEmulator?.renderVideo(vb) ?: false
                    }
                }
                if (success) {
                    // The stride equals the bitmap width because videoBuffer holds rows packed
                    // back to back.
                    bmp.setPixels(vb, 0, bmp.width, 0, 0, bmp.width, bmp.height)
                    drawFrame(bmp)
                }
            }
        }
    }

    /**
     * The hold counters are locals of the thread; they count consecutive frames a button has been
     * down, and turbo pulsing is derived from them.
     */
    override fun run() {
        var frameCount = 0
        var heldA = 0
        var heldB = 0
        var heldX = 0
        var heldTurboA = 0
        var heldY = 0
        var heldTurboB = 0
        var heldA2 = 0
        var heldB2 = 0
        var heldX2 = 0
        var heldY2 = 0

        try {
            while (isRunning) {
                // While paused the thread serves state requests every 100 ms or on each notify and
                // runs no frames.
                if (isPaused) {
                    synchronized(pauseLock) {
                        while (isPaused && isRunning) {
                            processPendingStateRequests()
                            try {
                                pauseLock.wait(100)
                            } catch (e: InterruptedException) {
                                Thread.currentThread().interrupt()
                            }
                        }
                    }
                    // stopGame during a pause ends the loop here instead of running one more
                    // frame.
                    if (!isRunning) break
                    // All counters restart after a pause, so a button still held begins a fresh
                    // 8-frame hold.
                    heldA = 0
                    heldB = 0
                    heldX = 0
                    heldTurboA = 0
                    heldY = 0
                    heldTurboB = 0
                    heldA2 = 0
                    heldB2 = 0
                    heldX2 = 0
                    heldY2 = 0
                }

                // Serves requests queued while the game is running, once per iteration.
                processPendingStateRequests()

                val startTime = System.currentTimeMillis()

                // As a connected client the local core is not stepped; the loop only forwards
                // input and shows the host's frame.
                val isClientNetplay = netplayManager?.role?.value == NetplayRole.CLIENT && netplayManager?.isConnected() == true
                if (isClientNetplay) {
                    // Netplay client mode: reads only local input, sends it to the host, draws the received bitmap
                    val currentInput = inputStateProvider?.invoke() ?: 0
                    clientInputSendCount++
                    if (currentInput != lastSentClientBits || clientInputSendCount >= 30) {
                        netplayManager?.sendClientInput(currentInput)
                        lastSentClientBits = currentInput
                        clientInputSendCount = 0
                    }
                    
                    // Draw the remote frame
                    latestRemoteFrame?.let { drawFrame(it) }
                    
                    val elapsedTime = System.currentTimeMillis() - startTime
                    // Keeps the client loop at roughly one iteration per 16 ms.
                    if (elapsedTime < 16) {
                        Thread.sleep(16 - elapsedTime)
                    }
                    continue
                }

                // Each 45 ms step loads a snapshot, runs one frame so the core produces a picture,
                // draws it and steps back; no input, audio or capture happens while rewinding.
                if (isRewinding) {
                    if (rewindHistory.isNotEmpty() && rewindCursor >= 0) {
                        loadStateMemory(rewindHistory[rewindCursor])
                        synchronized(coreSyncLock) {
                            when (coreType) {
                                CoreType.GBA -> gbaEmulator?.runFrame()
                                CoreType.NES -> nesEmulator?.runFrame()
                                CoreType.SNES -> snesEmulator?.runFrame()
                            }
                        }
                        renderAndDrawCurrentFrame()

                        // Backwards step
                        if (rewindCursor > 0) {
                            // At index 0 the cursor stays, so holding rewind keeps replaying the
                            // oldest snapshot.
                            rewindCursor--
                        }
                    }
                    val elapsedTime = System.currentTimeMillis() - startTime
                    // Snapshots 8 frames apart (128 ms at 16 ms per frame) shown every 45 ms
                    // rewind NES at roughly 2.8x; the 12-frame interval gives roughly 4.3x.
                    if (elapsedTime < 45) {
                        Thread.sleep(45 - elapsedTime)
                    }
                    // Only player 1's hold counters are cleared here
                    heldA = 0
                    heldB = 0
                    heldX = 0
                    heldTurboA = 0
                    heldY = 0
                    heldTurboB = 0
                    continue
                }

                // Sets the turbo phase used for every player except player 1.
                frameCount++

                // Auto-snapshot collection for smoother rewind (non-netplay only)
                if (netplayManager?.isConnected() != true) {
                    // Snapshots are taken only when not connected, because a local rewind would
                    // diverge from the other side.
                    rewindCaptureTimer++
                    val captureInterval = if (coreType == CoreType.NES) 8 else 12
                    if (rewindCaptureTimer >= captureInterval) {
                        rewindCaptureTimer = 0
                        // The snapshot is taken outside the list's critical section; only the
                        // append and the cursor update happen under coreSyncLock.
                        val snap = saveStateMemory()
                        if (snap != null) synchronized(coreSyncLock) {
                            // Keeps at most 180 entries by dropping the oldest first.
                            if (rewindHistory.size >= MAX_REWIND_STATES) {
                                rewindHistory.removeAt(0)
                            }
                            rewindHistory.add(snap)
                            rewindCursor = rewindHistory.size - 1
                        }
                    }
                }

                // As host, remote inputs are looked up by slot, with slot 1 for player 2 up to
                // slot 7 for player 8.
                val isHostNetplay = netplayManager?.role?.value == NetplayRole.HOST && netplayManager?.isConnected() == true
                
                val p1Input = inputStateProvider?.invoke() ?: 0
                val remoteInputs = if (isHostNetplay) netplayManager?.getRemotePlayerInputs() else null
                // As host player 2 comes from remote slot 1; otherwise it comes from the local
                // second provider.
                val p2Input = if (isHostNetplay) (remoteInputs?.get(1) ?: 0) else (player2InputStateProvider?.invoke() ?: 0)
                val p3Input = remoteInputs?.get(2) ?: 0
                val p4Input = remoteInputs?.get(3) ?: 0
                val p5Input = remoteInputs?.get(4) ?: 0
                val p6Input = remoteInputs?.get(5) ?: 0
                val p7Input = remoteInputs?.get(6) ?: 0
                val p8Input = remoteInputs?.get(7) ?: 0

                // Per the names used here, bit 0x100 is A, 0x1 is B, 0x200 is X and 0x2 is Y.
                val pressedA = (p1Input and 0x100) != 0
                val pressedB = (p1Input and 0x1) != 0
                val pressedX = (p1Input and 0x200) != 0
                val pressedY = (p1Input and 0x2) != 0

                if (pressedA) heldA++ else heldA = 0
                if (pressedB) heldB++ else heldB = 0
                // X also advances heldTurboA, so the GBA and NES mappings treat it as turbo A
                // while SNES uses it as X.
                if (pressedX) {
                    heldX++
                    heldTurboA++
                } else {
                    heldX = 0
                    heldTurboA = 0
                }
                if (pressedY) {
                    heldY++
                    heldTurboB++
                } else {
                    heldY = 0
                    heldTurboB = 0
                }

                val pressedA2 = (p2Input and 0x100) != 0
                val pressedB2 = (p2Input and 0x1) != 0
                val pressedX2 = (p2Input and 0x200) != 0
                val pressedY2 = (p2Input and 0x2) != 0

                if (pressedA2) heldA2++ else heldA2 = 0
                if (pressedB2) heldB2++ else heldB2 = 0
                if (pressedX2) heldX2++ else heldX2 = 0
                if (pressedY2) heldY2++ else heldY2 = 0

                // Pressed for the first 8 frames, then auto-repeats 2 frames out of every 4
                fun shouldPulse(held: Int): Boolean {
                    // Held counts 1..8 pulse; from 9 on, 9 and 10 pulse, 11 and 12 do not, and 13
                    // pulses again.
                    return held > 0 && (held <= 8 || (held % 4 in 1..2))
                }

                // Held A, B, X and Y auto-toggle only in turbo mode; otherwise they stay held.
                val isPulseA = if (isTurboMode) shouldPulse(heldA) else heldA > 0
                val isPulseB = if (isTurboMode) shouldPulse(heldB) else heldB > 0
                val isPulseX = if (isTurboMode) shouldPulse(heldX) else heldX > 0
                val isPulseY = if (isTurboMode) shouldPulse(heldY) else heldY > 0
                // Turbo A and B always pulse, whether or not turbo mode is on.
                val isPulseTurboA = shouldPulse(heldTurboA)
                val isPulseTurboB = shouldPulse(heldTurboB)
                val isPulseA2 = if (isTurboMode) shouldPulse(heldA2) else heldA2 > 0
                val isPulseB2 = if (isTurboMode) shouldPulse(heldB2) else heldB2 > 0
                val isPulseX2 = if (isTurboMode) shouldPulse(heldX2) else heldX2 > 0
                val isPulseY2 = if (isTurboMode) shouldPulse(heldY2) else heldY2 > 0

                // Fast forward is ignored while connected, so host and client stay at normal
                // speed.
                val isFastForwarding = isFastForward && netplayManager?.isConnected() != true
                val frameBudget = if (isFastForwarding) fastForwardSpeed else 1
                
                // All ports are set in one locked section before any frame of this iteration runs.
                synchronized(coreSyncLock) { when (coreType) {
                    CoreType.GBA -> {
                        fun getGbaInput(inputBits: Int, isP1: Boolean = false, isP2: Boolean = false): Int {
                            // A zero mask returns 0 at once, so nothing is pressed for that
                            // player.
                            if (inputBits == 0) return 0
                            val a = if (isP1) isPulseA else if (isP2) isPulseA2 else (inputBits and 0x100) != 0
                            val b = if (isP1) isPulseB else if (isP2) isPulseB2 else (inputBits and 0x1) != 0
                            // Player 1 uses its hold counter; every other player's X and Y pulse
                            // from frameCount, on for 2 of every 4 frames from the first press.
                            val turboA = if (isP1) isPulseTurboA else (inputBits and 0x200) != 0 && frameCount % 4 < 2
                            val turboB = if (isP1) isPulseTurboB else (inputBits and 0x2) != 0 && frameCount % 4 < 2
                            
                            // Fold the X/Y turbo buttons into A/B
                            var pBits = inputBits and 0x100.inv() and 0x1.inv() and 0x200.inv() and 0x2.inv()
                            // A or turbo A sets the A bit, so X held on its own still produces A
                            // presses.
                            if (a || turboA) pBits = pBits or 0x100
                            if (b || turboB) pBits = pBits or 0x1
                            return pBits
                        }

                        // The GBA core receives four ports; players 5 to 8 are not forwarded.
                        gbaEmulator?.setInput(0, getGbaInput(p1Input, isP1 = true))
                        gbaEmulator?.setInput(1, getGbaInput(p2Input, isP2 = true))
                        gbaEmulator?.setInput(2, getGbaInput(p3Input))
                        gbaEmulator?.setInput(3, getGbaInput(p4Input))
                    }
                    CoreType.NES -> {
                        fun getNesInput(inputBits: Int, isP1: Boolean = false, isP2: Boolean = false): Int {
                            if (inputBits == 0) return 0
                            val a = if (isP1) isPulseA else if (isP2) isPulseA2 else (inputBits and 0x100) != 0
                            val b = if (isP1) isPulseB else if (isP2) isPulseB2 else (inputBits and 0x1) != 0
                            val turboA = if (isP1) isPulseTurboA else (inputBits and 0x200) != 0 && frameCount % 4 < 2
                            val turboB = if (isP1) isPulseTurboB else (inputBits and 0x2) != 0 && frameCount % 4 < 2
                            
                            // Built from zero, so only A, B, Select, Start and the D-pad reach the
                            // core and all other bits are dropped.
                            var pBits = 0
                            if (a || turboA) pBits = pBits or EmulatorWrapper.Buttons.A
                            if (b || turboB) pBits = pBits or EmulatorWrapper.Buttons.B
                            // Select, Start and the D-pad keep their bit positions
                            if ((inputBits and EmulatorWrapper.Buttons.SELECT) != 0) pBits = pBits or EmulatorWrapper.Buttons.SELECT
                            if ((inputBits and EmulatorWrapper.Buttons.START) != 0) pBits = pBits or EmulatorWrapper.Buttons.START
                            if ((inputBits and EmulatorWrapper.Buttons.UP) != 0) pBits = pBits or EmulatorWrapper.Buttons.UP
                            if ((inputBits and EmulatorWrapper.Buttons.DOWN) != 0) pBits = pBits or EmulatorWrapper.Buttons.DOWN
                            if ((inputBits and EmulatorWrapper.Buttons.LEFT) != 0) pBits = pBits or EmulatorWrapper.Buttons.LEFT
                            if ((inputBits and EmulatorWrapper.Buttons.RIGHT) != 0) pBits = pBits or EmulatorWrapper.Buttons.RIGHT
                            return pBits
                        }
                        nesEmulator?.setInput(0, getNesInput(p1Input, isP1 = true))
                        nesEmulator?.setInput(1, getNesInput(p2Input, isP2 = true))
                        nesEmulator?.setInput(2, getNesInput(p3Input))
                        nesEmulator?.setInput(3, getNesInput(p4Input))
                    }
                    CoreType.SNES -> {
                        fun getSnesInput(inputBits: Int, isP1: Boolean = false, isP2: Boolean = false): Int {
                            if (inputBits == 0) return 0
                            // Players 3 to 8 are passed through unchanged, without any pulsing.
                            if (!isP1 && !isP2) return inputBits
                            val a = if (isP1) isPulseA else isPulseA2
                            val b = if (isP1) isPulseB else isPulseB2
                            val x = if (isP1) isPulseX else isPulseX2
                            val y = if (isP1) isPulseY else isPulseY2
                            // For players 1 and 2, A, B, X and Y are replaced by their pulse
                            // state, so in turbo mode a button held past 8 frames starts toggling.
                            var pBits = inputBits and 0x100.inv() and 0x1.inv() and 0x200.inv() and 0x2.inv()
                            if (a) pBits = pBits or 0x100
                            if (b) pBits = pBits or 0x1
                            if (x) pBits = pBits or 0x200
                            if (y) pBits = pBits or 0x2
                            return pBits
                        }
                        // The SNES core receives all eight ports.
                        snesEmulator?.setInput(0, getSnesInput(p1Input, isP1 = true))
                        snesEmulator?.setInput(1, getSnesInput(p2Input, isP2 = true))
                        snesEmulator?.setInput(2, getSnesInput(p3Input))
                        snesEmulator?.setInput(3, getSnesInput(p4Input))
                        snesEmulator?.setInput(4, getSnesInput(p5Input))
                        snesEmulator?.setInput(5, getSnesInput(p6Input))
                        snesEmulator?.setInput(6, getSnesInput(p7Input))
                        snesEmulator?.setInput(7, getSnesInput(p8Input))
                    }
                } }

                // Run frames
                synchronized(coreSyncLock) {
                    // Every budgeted frame runs in one locked section, so other threads' core
                    // calls wait until the whole batch finishes.
                    for (i in 0 until frameBudget) {
                        when (coreType) {
                            CoreType.GBA -> gbaEmulator?.runFrame()
                            CoreType.NES -> nesEmulator?.runFrame()
                            CoreType.SNES -> snesEmulator?.runFrame()
                        }
                    }
                }

                // Play audio
                if (!isFastForwarding) {
                    when (coreType) {
                        CoreType.GBA -> {
                            // audioLen counts shorts written into the 4096-short buffer.
                            val audioLen = synchronized(coreSyncLock) { gbaEmulator?.getAudio(audioPcmBuffer) } ?: 0
                            if (audioLen > 0) {
                                audioTrack?.write(audioPcmBuffer, 0, audioLen, AudioTrack.WRITE_NON_BLOCKING)
                                if (isHostNetplay) {
                                    // Two bytes per sample in little-endian order, e.g. 1600
                                    // samples become 3200 bytes.
                                    val pcmBytes = ByteArray(audioLen * 2)
                                    ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(audioPcmBuffer, 0, audioLen)
                                    netplayManager?.sendHostAudioChunk(pcmBytes)
                                }
                            }
                        }
                        CoreType.NES -> {
                            // The NES wrapper hands back its own array instead of filling the
                            // shared buffer.
                            val audioBuffer = synchronized(coreSyncLock) { nesEmulator?.getAudio() }
                            if (audioBuffer != null && audioBuffer.isNotEmpty()) {
                                audioTrack?.write(audioBuffer, 0, audioBuffer.size, AudioTrack.WRITE_NON_BLOCKING)
                                if (isHostNetplay) {
                                    val pcmBytes = ByteArray(audioBuffer.size * 2)
                                    ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(audioBuffer)
                                    netplayManager?.sendHostAudioChunk(pcmBytes)
                                }
                            }
                        }
                        CoreType.SNES -> {
                            val audioLen = synchronized(coreSyncLock) { snesEmulator?.getAudio(audioPcmBuffer) } ?: 0
                            if (audioLen > 0) {
                                audioTrack?.write(audioPcmBuffer, 0, audioLen, AudioTrack.WRITE_NON_BLOCKING)
                                if (isHostNetplay) {
                                    val pcmBytes = ByteArray(audioLen * 2)
                                    ByteBuffer.wrap(pcmBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(audioPcmBuffer, 0, audioLen)
                                    netplayManager?.sendHostAudioChunk(pcmBytes)
                                }
                            }
                        }
                    }
                }

                // Only the last of the frames run this iteration is shown.
                renderAndDrawCurrentFrame()
                
                if (isHostNetplay) {
                    // As host, the bitmap just drawn is also sent to clients.
                    bitmap?.let { netplayManager?.sendHostVideoFrame(it) }
                }

                val elapsedTime = System.currentTimeMillis() - startTime
                // Normal speed targets one iteration per 16 ms; fast forward sleeps only 1 ms.
                if (!isFastForwarding && elapsedTime < 16) {
                    Thread.sleep(16 - elapsedTime)
                } else if (isFastForwarding) {
                    Thread.sleep(1)
                }
            }
        } catch (e: Throwable) {
            // Any throwable ends the loop and the thread; isRunning is not changed here.
            Log.e("EmulatorSurfaceView", "Fatal exception in EvnezaRenderThread: ${e.message}", e)
        } finally {
            Log.i("EmulatorSurfaceView", "EvnezaRenderThread exited (isRunning=$isRunning)")
        }
    }

    /**
     * Shared sample buffer for the GBA and SNES audio reads, which happen only on the render
     * thread.
     */
    private val audioPcmBuffer = ShortArray(4096)

    private fun drawFrame(bmp: Bitmap) {
        // Skips drawing while the surface is gone or either the view or the frame has no size.
        if (!isSurfaceValid || !holder.surface.isValid || width <= 0 || height <= 0 || bmp.width <= 0 || bmp.height <= 0) return
        var canvas: Canvas? = null
        try {
            canvas = holder.lockCanvas()
            if (canvas != null) {
                canvas.drawColor(Color.BLACK)

                // Letterbox the frame, keeping its aspect ratio
                srcRect.set(0, 0, bmp.width, bmp.height)

                val viewWidth = width
                val viewHeight = height
                
                // GBA-sized frames use 3:2, everything else 4:3
                val arRatio = if (coreType == CoreType.GBA || bmp.width == 240) {
                    240f / 160f
                } else {
                    4f / 3f
                }

                val viewAr = viewWidth.toFloat() / viewHeight.toFloat()

                val renderW: Int
                val renderH: Int
                if (viewAr > arRatio) {
                    renderH = viewHeight
                    renderW = (viewHeight * arRatio).toInt()
                } else {
                    renderW = viewWidth
                    renderH = (viewWidth / arRatio).toInt()
                }

                val leftOffset = (viewWidth - renderW) / 2
                val topOffset = (viewHeight - renderH) / 2
                dstRect.set(leftOffset, topOffset, leftOffset + renderW, topOffset + renderH)

                canvas.drawBitmap(bmp, srcRect, dstRect, framePaint)
            }
        } catch (e: Exception) {
            Log.w("EmulatorSurfaceView", "drawFrame non-fatal exception: ${e.message}")
        } finally {
            if (canvas != null) {
                try {
                    // Run in finally so a locked canvas is posted even after drawing throws.
                    holder.unlockCanvasAndPost(canvas)
                } catch (e: Exception) {
                    Log.w("EmulatorSurfaceView", "unlockCanvasAndPost non-fatal exception: ${e.message}")
                }
            }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        isSurfaceValid = true
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Only the validity flag is tracked; drawFrame reads the current width and height on each
        // frame.
        isSurfaceValid = true
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        isSurfaceValid = false
        // Losing the surface pauses the loop without autosaving; resumeEmulation wakes it again.
        pauseEmulation()
    }
}

/*
 * Wraps a native emulator engine behind one opaque handle held in nativeHandle. The companion
 * block loads the native library once, when the class is first initialised. create() must succeed
 * before any other call has an effect. destroy() releases the engine and zeroes the handle. Every
 * public method checks the handle first; with no engine it returns false, null, 0 or a fixed
 * message, or does nothing, and never reaches the native side.
 */
package com.evneza.app.emulator

import android.util.Log

/**
 * Kotlin wrapper for the native emulator engine.
 * Loads the native library and provides Kotlin-friendly API.
 */
class EmulatorWrapper {
    
    /**
     * Zero means no live engine. Each public method tests this value before passing it to a native
     * function.
     */
    private var nativeHandle: Long = 0
    
    companion object {
        private const val TAG = "EmulatorWrapper"
        
        /**
         * A load failure is only logged and not rethrown, so the class still initialises even when
         * the library is missing.
         */
        init {
            try {
                System.loadLibrary("evneza_emulator")
                Log.i(TAG, "Native library loaded successfully.")
            } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "Failed to load native library.", e)
            }
        }
    }
    
    private external fun nativeCreate(): Long
    private external fun nativeDestroy(handle: Long)
    private external fun nativeLoadRom(handle: Long, romData: ByteArray): Boolean
    private external fun nativeReset(handle: Long)
    private external fun nativeRunFrame(handle: Long)
    private external fun nativeSetInput(handle: Long, port: Int, buttons: Int)
    private external fun nativeSaveState(handle: Long, path: String): Boolean
    private external fun nativeLoadState(handle: Long, path: String): Boolean
    private external fun nativeSaveStateMemory(handle: Long): ByteArray?
    private external fun nativeLoadStateMemory(handle: Long, data: ByteArray): Boolean
    private external fun nativeSaveBatteryRam(handle: Long, path: String): Boolean
    private external fun nativeLoadBatteryRam(handle: Long, path: String): Boolean
    private external fun nativeRenderVideo(handle: Long, buffer: IntArray): Boolean
    private external fun nativeGetVideoWidth(handle: Long): Int
    private external fun nativeGetVideoHeight(handle: Long): Int
    private external fun nativeGetAudio(handle: Long): ShortArray?
    private external fun nativeGetLastError(handle: Long): String
    private external fun nativeSetCheat(handle: Long, index: Int, enabled: Boolean, code: String)
    private external fun nativeResetCheats(handle: Long)

    /**
     * Reports success only when the native side returned a non-zero handle; a zero result leaves
     * the wrapper in the no-engine state.
     */
    fun create(): Boolean {
        nativeHandle = nativeCreate()
        return nativeHandle != 0L
    }
    
    /**
     * Setting the handle back to zero makes a second destroy() a no-op. It also sends every later
     * call down the no-engine path.
     */
    fun destroy() {
        if (nativeHandle != 0L) {
            nativeDestroy(nativeHandle)
            nativeHandle = 0
        }
    }
    
    fun loadRom(romData: ByteArray): Boolean {
        if (nativeHandle == 0L) return false
        return nativeLoadRom(nativeHandle, romData)
    }
    
    fun reset() {
        if (nativeHandle != 0L) nativeReset(nativeHandle)
    }
    
    fun runFrame() {
        if (nativeHandle != 0L) nativeRunFrame(nativeHandle)
    }
    
    fun setInput(port: Int, buttons: Int) {
        if (nativeHandle != 0L) nativeSetInput(nativeHandle, port, buttons)
    }
    
    // Save States
    fun saveState(path: String): Boolean {
        if (nativeHandle == 0L) return false
        return nativeSaveState(nativeHandle, path)
    }
    
    fun loadState(path: String): Boolean {
        if (nativeHandle == 0L) return false
        return nativeLoadState(nativeHandle, path)
    }
    
    /**
     * Returns null both when there is no engine and when the native call itself returns null, so a
     * caller cannot tell the two cases apart.
     */
    fun saveStateMemory(): ByteArray? {
        if (nativeHandle == 0L) return null
        return nativeSaveStateMemory(nativeHandle)
    }
    
    fun loadStateMemory(data: ByteArray): Boolean {
        if (nativeHandle == 0L) return false
        return nativeLoadStateMemory(nativeHandle, data)
    }
    
    // Battery RAM (SRAM)
    fun saveBatteryRam(path: String): Boolean {
        if (nativeHandle == 0L) return false
        return nativeSaveBatteryRam(nativeHandle, path)
    }
    
    fun loadBatteryRam(path: String): Boolean {
        if (nativeHandle == 0L) return false
        return nativeLoadBatteryRam(nativeHandle, path)
    }
    
    // Video rendering into a caller-supplied pixel buffer
    fun renderVideo(buffer: IntArray): Boolean {
        // Without an engine this returns false and leaves the caller's buffer untouched.
        if (nativeHandle == 0L) return false
        return nativeRenderVideo(nativeHandle, buffer)
    }
    
    fun getVideoWidth(): Int {
        // Reports 0 when there is no engine, as getVideoHeight() does. A buffer sized from width
        // times height is then empty.
        if (nativeHandle == 0L) return 0
        return nativeGetVideoWidth(nativeHandle)
    }
    
    fun getVideoHeight(): Int {
        if (nativeHandle == 0L) return 0
        return nativeGetVideoHeight(nativeHandle)
    }
    
    // Audio
    fun getAudio(): ShortArray? {
        if (nativeHandle == 0L) return null
        return nativeGetAudio(nativeHandle)
    }
    
    // Error
    fun getLastError(): String {
        // Returns a fixed message instead of calling native code, since there is no handle to
        // query.
        if (nativeHandle == 0L) return "Not initialized"
        return nativeGetLastError(nativeHandle)
    }
    
    // Cheats
    fun setCheat(index: Int, enabled: Boolean, code: String) {
        if (nativeHandle != 0L) nativeSetCheat(nativeHandle, index, enabled, code)
    }
    
    fun resetCheats() {
        if (nativeHandle != 0L) nativeResetCheats(nativeHandle)
    }
    
    /**
     * Each button is one distinct bit, so buttons combine with bitwise or. For example, A or START
     * gives 0x09, passed as the buttons argument of setInput.
     */
    object Buttons {
        const val A = 0x01
        const val B = 0x02
        const val SELECT = 0x04
        const val START = 0x08
        const val UP = 0x10
        const val DOWN = 0x20
        const val LEFT = 0x40
        const val RIGHT = 0x80
    }
}

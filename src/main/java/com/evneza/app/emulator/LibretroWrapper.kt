/*
 * Wraps a native emulator core behind an opaque handle that is stored as a Long. The companion
 * loads the JNI library once. create() stores the handle returned by the native side, and
 * destroy() releases it. Every other method reads the handle once and forwards it to its matching
 * external function. Before create succeeds, or after destroy, each call skips native code and
 * returns a fixed default.
 */
package com.evneza.app.emulator

import android.util.Log

/**
 * Kotlin wrapper for the native libretro core host.
 * Every call is a no-op (or returns a default) until [create] has produced a native handle.
 */
open class LibretroWrapper(private val coreSoPath: String) {

    companion object {
        private const val TAG = "LibretroWrapper"

        /**
         * Runs once when the class is first used. A failed load is only logged, so any later
         * external call would then throw UnsatisfiedLinkError.
         */
        init {
            try {
                System.loadLibrary("evneza_emulator")
            } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "Failed to load evneza_emulator library", e)
            }
        }
    }

    /**
     * Zero means there is no native instance; the forwarding methods use this value as their only
     * guard.
     */
    protected var nativeHandle: Long = 0

    /**
     * Returns true only when the native side hands back a nonzero handle.
     */
    fun create(): Boolean {
        nativeHandle = nativeCreate(coreSoPath)
        return nativeHandle != 0L
    }

    fun destroy() {
        // Reads the field once, so the zero check and the native call use the same value.
        val handle = nativeHandle
        if (handle != 0L) {
            nativeDestroy(handle)
            // Resetting to zero makes later calls no-ops and makes a repeated destroy harmless.
            nativeHandle = 0
        }
    }

    fun loadRom(romPath: String): Boolean {
        val handle = nativeHandle
        if (handle == 0L) return false
        return nativeLoadRom(handle, romPath)
    }

    fun runFrame() {
        val handle = nativeHandle
        if (handle != 0L) {
            nativeRunFrame(handle)
        }
    }

    fun setInput(port: Int, buttons: Int) {
        val handle = nativeHandle
        if (handle != 0L) {
            nativeSetInput(handle, port, buttons)
        }
    }

    fun saveState(path: String): Boolean {
        val handle = nativeHandle
        if (handle == 0L) return false
        return nativeSaveState(handle, path)
    }

    fun loadState(path: String): Boolean {
        val handle = nativeHandle
        if (handle == 0L) return false
        return nativeLoadState(handle, path)
    }

    /**
     * Null here means the wrapper was never created or was already destroyed.
     */
    fun saveStateMemory(): ByteArray? {
        val handle = nativeHandle
        if (handle == 0L) return null
        return nativeSaveStateMemory(handle)
    }

    fun loadStateMemory(data: ByteArray): Boolean {
        val handle = nativeHandle
        if (handle == 0L) return false
        return nativeLoadStateMemory(handle, data)
    }

    /**
     * The native side writes pixels into the caller's buffer; false comes back before create.
     */
    fun renderVideo(buffer: IntArray): Boolean {
        val handle = nativeHandle
        if (handle == 0L) return false
        return nativeRenderVideo(handle, buffer)
    }

    fun getVideoWidth(): Int {
        val handle = nativeHandle
        if (handle == 0L) return 0
        return nativeGetVideoWidth(handle)
    }

    fun getVideoHeight(): Int {
        val handle = nativeHandle
        if (handle == 0L) return 0
        return nativeGetVideoHeight(handle)
    }

    /**
     * Returns the count reported by the native side, or 0 with the buffer untouched when there is
     * no handle.
     */
    fun getAudio(buffer: ShortArray): Int {
        val handle = nativeHandle
        if (handle == 0L) return 0
        return nativeGetAudio(handle, buffer)
    }

    fun getSampleRate(): Int {
        val handle = nativeHandle
        // Without a handle this returns the fixed 32041 rather than 0, so callers still get a
        // positive rate.
        if (handle == 0L) return 32041
        return nativeGetSampleRate(handle)
    }

    fun getLastError(): String {
        val handle = nativeHandle
        // Answers without a native call, because there is no instance to ask.
        if (handle == 0L) return "Not initialized"
        return nativeGetLastError(handle)
    }

    fun setCheat(index: Int, enabled: Boolean, code: String) {
        val handle = nativeHandle
        // Silently ignored when no handle exists, so cheats set before create are not kept.
        if (handle != 0L) nativeSetCheat(handle, index, enabled, code)
    }

    fun resetCheats() {
        val handle = nativeHandle
        if (handle != 0L) nativeResetCheats(handle)
    }

    // ---- JNI declarations ----

    private external fun nativeCreate(corePath: String): Long
    private external fun nativeDestroy(handle: Long)
    private external fun nativeLoadRom(handle: Long, romPath: String): Boolean
    private external fun nativeRunFrame(handle: Long)
    private external fun nativeSetInput(handle: Long, port: Int, buttons: Int)
    private external fun nativeSaveState(handle: Long, path: String): Boolean
    private external fun nativeLoadState(handle: Long, path: String): Boolean
    private external fun nativeSaveStateMemory(handle: Long): ByteArray
    private external fun nativeLoadStateMemory(handle: Long, data: ByteArray): Boolean
    private external fun nativeRenderVideo(handle: Long, buffer: IntArray): Boolean
    private external fun nativeGetVideoWidth(handle: Long): Int
    private external fun nativeGetVideoHeight(handle: Long): Int
    private external fun nativeGetAudio(handle: Long, buffer: ShortArray): Int
    private external fun nativeGetSampleRate(handle: Long): Int
    private external fun nativeGetLastError(handle: Long): String
    private external fun nativeSetCheat(handle: Long, index: Int, enabled: Boolean, code: String)
    private external fun nativeResetCheats(handle: Long)
}

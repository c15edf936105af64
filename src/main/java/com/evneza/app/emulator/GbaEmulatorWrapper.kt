package com.evneza.app.emulator

/**
 * Kotlin wrapper for the native GBA core host: the calls of [LibretroWrapper] plus the battery RAM
 * (.srm) that GBA games keep their saves in. Every call is a no-op (or returns a default) until
 * [create] has produced a native handle.
 */
class GbaEmulatorWrapper(coreSoPath: String) : LibretroWrapper(coreSoPath) {

    fun saveBattery(path: String): Boolean {
        val handle = nativeHandle
        if (handle == 0L) return false
        return nativeSaveBattery(handle, path)
    }

    fun loadBattery(path: String): Boolean {
        val handle = nativeHandle
        if (handle == 0L) return false
        return nativeLoadBattery(handle, path)
    }

    private external fun nativeSaveBattery(handle: Long, path: String): Boolean
    private external fun nativeLoadBattery(handle: Long, path: String): Boolean
}

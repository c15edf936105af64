package com.evneza.app.emulator

import android.graphics.Bitmap

/**
 * Interface for receiving netplay callbacks when a remote frame,
 * remote audio or disconnect event occurs.
 */
interface NetplaySurfaceReceiver {
    /**
     * Empty defaults let implementers override only the callbacks they need.
     */
    fun onNetplayDisconnected() {}
    fun onRemoteAudioReceived(audio: ByteArray) {}
    fun onRemoteFrameReceived(bmp: Bitmap) {}
}

/*
 * Answers the calls that page script makes on a Cordova-style native bridge. Each method only logs
 * through the activity and returns an empty string or nothing, so no service action runs.
 */
package com.evneza.app.emulator

import android.webkit.JavascriptInterface

class CordovaJsBridge(private val activity: ApkRunnerActivity) {
    @JavascriptInterface
    fun exec(bridgeHash: Int, service: String, action: String, callbackId: String, argsJson: String): String {
        activity.logDebug("Cordova exec: service=$service action=$action")
        return ""
    }
    
    @JavascriptInterface
    fun setNativeToJsBridgeMode(bridgeHash: Int, nativeToJsBridgeMode: Int) {
        activity.logDebug("Cordova setNativeToJsBridgeMode: mode=" + nativeToJsBridgeMode)
    }

    @JavascriptInterface
    fun exec(service: String, action: String, callbackId: String, args: String): String {
        activity.logDebug("Cordova exec fallback: service=$service action=$action")
        return ""
    }

    @JavascriptInterface
    fun retrieveJsMessages(bridgeHash: Int, fromOnlineEvent: Boolean): String {
        return ""
    }
}

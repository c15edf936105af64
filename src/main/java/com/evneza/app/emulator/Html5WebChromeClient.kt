/*
 * Handles WebView JavaScript dialogs and console output without showing any UI. Console lines go
 * to the activity's debug log, and alerts and confirms are logged and confirmed at once. Prompts
 * are always answered immediately: gap_init gets a fixed token, and every other prompt, including
 * those with the gap, gap_bridge_mode and gap_poll prefixes, gets an empty string.
 */
package com.evneza.app.emulator

import android.webkit.ConsoleMessage
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

class Html5WebChromeClient(private val activity: ApkRunnerActivity) : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        consoleMessage?.let {
            activity.logDebug("HTML5 Console [${it.messageLevel()}]: ${it.message()} (${it.sourceId()}:${it.lineNumber()})")
        }
        return true
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        activity.logDebug("HTML5 onJsAlert intercepted: '$message'")
        result?.confirm()
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        activity.logDebug("HTML5 onJsConfirm intercepted: '$message'")
        result?.confirm()
        return true
    }

    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
        // The payload comes from defaultValue when it is non-blank, otherwise from message,
        // otherwise it is empty. For example, message "x" with defaultValue "gap_poll:1" yields
        // "gap_poll:1".
        val actualMessage = defaultValue?.takeIf { it.isNotBlank() } ?: message ?: ""
        activity.logDebug("HTML5 onJsPrompt intercepted: payload='$actualMessage', msg='$message', def='$defaultValue'")
        if (actualMessage.startsWith("gap_init:")) {
            result?.confirm("1234")
            return true
        }
        if (actualMessage.startsWith("gap:") ||
            actualMessage.startsWith("gap_bridge_mode:") ||
            actualMessage.startsWith("gap_poll:")) {
            result?.confirm("")
            return true
        }
        result?.confirm("")
        return true
    }
}

package com.evneza.app.emulator

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class Html5WebViewClient(private val activity: ApkRunnerActivity) : WebViewClient() {
    /**
     * The c2iscordova flag limits cr_createRuntime to one call per page even if this fires again.
     * Deviceready is dispatched every time.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        activity.logDebug("HTML5 game page loaded: $url")
        // Start the Construct 2 runtime if present and fire Cordova's deviceready event
        view?.evaluateJavascript("""
            (function() {
                try {
                    if (typeof cr_createRuntime !== 'undefined' && !window['c2iscordova']) {
                        window['c2iscordova'] = true;
                        try { cr_createRuntime('c2canvas'); } catch(e) {}
                    }
                    var evt = document.createEvent('Events');
                    evt.initEvent('deviceready', false, false);
                    document.dispatchEvent(evt);
                } catch(err) {
                    console.log('deviceready trigger error: ' + err);
                }
            })();
        """.trimIndent(), null)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: ""
        return !url.startsWith("file://")
    }
}

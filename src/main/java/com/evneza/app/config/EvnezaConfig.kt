package com.evneza.app.config

import android.content.Context

/**
 * Evneza Configuration Constants
 */
object EvnezaConfig {
    
    /**
     * Enable PlayStation 2 emulation support.
     */
    const val ENABLE_PS2 = true
    
    /**
     * Application context, set by [init]
     */
    var appContext: Context? = null

    /**
     * Base address of the app's server, ending in "/". Read at each request, so a test can set it
     * in-process; a run sets it with -Devneza.server.url=http://127.0.0.1:9555/
     */
    @Volatile
    var serverUrl: String = System.getProperty("evneza.server.url") ?: "http://203.0.113.10:9555/"
    
    /**
     * Stores the application context, not the one passed, so this object never holds an Activity.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
    }
}

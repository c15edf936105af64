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
    var appContext: android.content.Context? = null
    
    /**
     * Stores the application context, not the one passed, so this object never holds an Activity.
     */
    fun init(context: android.content.Context) {
        appContext = context.applicationContext
    }
}

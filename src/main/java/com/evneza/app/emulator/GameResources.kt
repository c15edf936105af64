/*
 * A Resources subclass that resolves lookups through several fallbacks instead of failing.
 * getIdentifier tries the requested package, then activity.gamePackageName, then the host
 * Resources under hostPkg, and finally maps two view names to a fixed id. The string and text
 * getters try this object's tables, then superRes, then fall back to "Game View", so missing ids
 * yield text rather than exceptions.
 */
package com.evneza.app.emulator

import android.content.res.AssetManager
import android.content.res.Configuration
import android.content.res.Resources
import android.util.DisplayMetrics

class GameResources(
    manager: AssetManager,
    private val superRes: Resources,
    private val activity: ApkRunnerActivity,
    private val hostPkg: String,
    metrics: DisplayMetrics,
    configuration: Configuration
) : Resources(manager, metrics, configuration) {

    /**
     * A lookup that throws counts the same as a 0 result. Example: when defPackage already equals
     * gamePackageName, the second step is skipped because it would repeat the first.
     */
    override fun getIdentifier(name: String?, defType: String?, defPackage: String?): Int {
        if (name == null || name.isEmpty()) return 0
        
        // Try the requested package first
        var id = 0
        try {
            id = super.getIdentifier(name, defType, defPackage)
        } catch (t: Throwable) {}
        if (id != 0) return id
        
        // Try extracted target game package if different from requested
        if (activity.gamePackageName.length > 0 && defPackage != activity.gamePackageName) {
            try {
                id = super.getIdentifier(name, defType, activity.gamePackageName)
            } catch (t: Throwable) {}
            if (id != 0) return id
        }
        
        // Try host Context resources as ultimate fallback
        try {
            id = superRes.getIdentifier(name, defType, hostPkg)
        } catch (t: Throwable) {}
        if (id != 0) return id
        
        // Fixed fallback id for known game view names
        if (name == "game_view_content_description" || name == "unitySurfaceView") {
            return R.id.unitySurfaceView
        }
        
        return 0
    }

    /**
     * Id 0 is the not-found value from getIdentifier, so it returns the placeholder without any
     * lookup.
     */
    override fun getString(id: Int): String {
        if (id == 0) return "Game View"
        return try {
            super.getString(id)
        } catch (t: Throwable) {
            try {
                superRes.getString(id)
            } catch (t2: Throwable) {
                "Game View"
            }
        }
    }

    override fun getText(id: Int): CharSequence {
        if (id == 0) return "Game View"
        return try {
            super.getText(id)
        } catch (t: Throwable) {
            try {
                superRes.getText(id)
            } catch (t2: Throwable) {
                "Game View"
            }
        }
    }

    override fun getString(id: Int, vararg formatArgs: Any): String {
        if (id == 0) return "Game View"
        return try {
            super.getString(id, *formatArgs)
        } catch (t: Throwable) {
            try {
                superRes.getString(id, *formatArgs)
            } catch (t2: Throwable) {
                "Game View"
            }
        }
    }

    /**
     * Here the caller's default takes the placeholder's place, both for id 0 and when both lookups
     * throw.
     */
    override fun getText(id: Int, def: CharSequence?): CharSequence {
        if (id == 0) return def ?: "Game View"
        return try {
            super.getText(id, def)
        } catch (t: Throwable) {
            try {
                superRes.getText(id, def)
            } catch (t2: Throwable) {
                def ?: "Game View"
            }
        }
    }
}

/*
 * Decides whether the installed build is below a remotely fetched minimum version code and exposes
 * that decision as Compose state. checkForUpdate fetches the config on an IO coroutine, reads the
 * local version code, then switches to the main thread to set isUpdateBlocked and activeConfig
 * together, so observing UI recomposes. The open methods launch a store listing or a download
 * link, preferring a caller-supplied URL over built-in defaults. Until a check succeeds, the state
 * stays unblocked.
 */
package com.evneza.app.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.compose.runtime.mutableStateOf

import com.evneza.app.models.AppUpdateConfig
import com.evneza.app.network.RetrofitClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppUpdateManager {
    private const val TAG = "AppUpdateManager"

    /**
     * The mutable state is private behind read-only getters, so only checkForUpdate changes it
     * while Compose readers still observe each change.
     */
    private val isUpdateBlockedState = mutableStateOf(false)
    val isUpdateBlocked: Boolean
        get() = isUpdateBlockedState.value

    private val activeConfigState = mutableStateOf<AppUpdateConfig?>(null)
    val activeConfig: AppUpdateConfig?
        get() = activeConfigState.value

    fun getInstalledVersionCode(context: Context): Int {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                // longVersionCode carries the major version in its high 32 bits, and toInt keeps
                // only the low bits, which hold the regular versionCode.
                info.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                info.versionCode
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error getting installed version code", e)
            // Any lookup failure reports version 1, which any minimum above 1 treats as outdated.
            1
        }
    }

    fun checkForUpdate(context: Context) {
        // Each call creates its own scope, so the work is not tied to the caller's lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val config = RetrofitClient.api.getAppUpdateConfig()
                val installedVersionCode = getInstalledVersionCode(context)

                Log.i(TAG, "Fetched update config: active=${config.isActive}, minRequiredCode=${config.minRequiredVersionCode}, installedCode=$installedVersionCode")

                withContext(Dispatchers.Main) {
                    // Only codes below the minimum block: installed 5 with required 5 passes.
                    if (config.isActive && installedVersionCode < config.minRequiredVersionCode) {
                        isUpdateBlockedState.value = true
                        activeConfigState.value = config
                        Log.e(TAG, "APP UPDATE BLOCKER TRIGGERED: Outdated version code $installedVersionCode < required ${config.minRequiredVersionCode}")
                    } else {
                        // An inactive config or a build at or above the minimum clears any earlier block.
                        isUpdateBlockedState.value = false
                        activeConfigState.value = null
                    }
                }
            } catch (e: Exception) {
                // Network or parse failures leave the previous block state unchanged.
                Log.e(TAG, "Failed to check for app update: ${e.message}", e)
            }
        }
    }

    fun openPlayStore(context: Context, customUrl: String? = null) {
        // A null or blank custom URL falls back to the market: scheme listing for this package.
        val finalUrl = if (!customUrl.isNullOrBlank()) {
            customUrl.trim()
        } else {
            "market://details?id=${context.packageName}"
        }

        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl))
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context such as
            // the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Fallback to web Play Store if Play Store app is not present
            val fallbackUrl = "https://play.google.com/store/apps/details?id=${context.packageName}"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Error opening Play Store", e)
        }
    }

    fun openWebsite(context: Context, customUrl: String? = null) {
        val finalUrl = if (!customUrl.isNullOrBlank()) {
            customUrl.trim()
        } else {
            "https://app-downloads.example/downloads/App.apk"
        }

        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Any failure, including no app able to open the URL, is only logged.
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Error opening website URL", e)
        }
    }
}

/*
 * Holds the settings for an app update prompt; every field has a default, so an unset config has
 * isActive false and minRequiredVersionCode 1.
 */
package com.evneza.app.models

data class AppUpdateConfig(
    val isActive: Boolean = false,
    val minRequiredVersionCode: Int = 1,
    val targetVersionName: String = "",
    val title: String = "Update Required!",
    val message: String = "",
    val showPlayStoreBtn: Boolean = true,
    val playStoreUrl: String = "https://play.google.com/store/apps/details?id=com.example.app",
    val showWebsiteBtn: Boolean = true,
    val websiteUrl: String = "https://appsite.example/downloads/app.apk"
)

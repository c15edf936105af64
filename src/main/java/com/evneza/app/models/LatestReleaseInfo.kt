/*
 * Pairs the latest and previous releases' version names and codes.
 */
package com.evneza.app.models

data class LatestReleaseInfo(
    val versionName: String = "",
    val versionCode: Int = 0,
    val previousVersionName: String = "",
    val previousVersionCode: Int = 0,
)

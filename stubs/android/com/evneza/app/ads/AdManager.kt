// Stand-in for the app's rewarded-ad service (com.evneza.app.ads, which wraps an ad network and
// is not rebuilt here): no ad is shown, and the reward is granted at once, so what the app does
// after a watched ad (a game download) runs.
package com.evneza.app.ads

import android.app.Activity

object AdManager {
    fun showRewardedAd(activity: Activity, onRewarded: () -> Unit) {
        onRewarded()
    }
}

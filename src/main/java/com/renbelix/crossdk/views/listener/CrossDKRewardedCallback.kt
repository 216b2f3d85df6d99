package com.renbelix.crossdk.views.listener

/**
 * Callback for rewarded ad source interaction.
 */
interface CrossDKRewardedCallback {

    /**
     * Called when the user has performed the rewarded action.
     */
    fun onUserRewarded()
}

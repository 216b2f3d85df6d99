/*
 * Signals that a recommendation loaded, failed to load, or expired.
 */
package com.renbelix.crossdk.views.listener

interface CrossDKLoadCallback {

    fun onRecommendationLoaded()
    fun onRecommendationLoadFailure()
    fun onRecommendationExpired()
}

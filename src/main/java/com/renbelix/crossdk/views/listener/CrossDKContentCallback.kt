package com.renbelix.crossdk.views.listener

/**
 * Callback for interaction with a recommendation.
 */
interface CrossDKContentCallback {

    /**
     * Called when the recommendation is shown to the user.
     */
    fun onRecommendationDisplayed()

    /**
     * Called when the recommendation is clicked.
     */
    fun onRecommendationClicked()

    /**
     * Called when the user dismisses the recommendation.
     */
    fun onRecommendationClosed()

    /**
     * Called when an unsupported api version is returned by the server.
     */
    fun onUnsupportedApiVersion()

    /**
     * Called when your app configuration is not correctly set-up.
     */
    fun onConfigurationError()

    /**
     * Called when no recommendation is returned by the server.
     */
    fun onNoRecommendation()

    /**
     * Called when an error occur when trying to show the recommendation on screen.
     */
    fun onShowContentError()
}

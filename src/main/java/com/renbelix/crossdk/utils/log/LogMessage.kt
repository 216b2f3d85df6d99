/*
 * Holds the fixed message strings that the SDK's loggers share, grouped by stage: initialization,
 * API status codes, recommendation requests, display events and preloading.
 */
package com.renbelix.crossdk.utils.log

object LogMessage {

    // Initialization
    const val LOG_INITIALIZING = "Initializing CrossDK started"
    /**
     * Ends in a colon and a space, so it reads as a prefix for the version text written after it;
     * the device ID label below works the same way.
     */
    const val LOG_SDK_VERSION = "CrossDK version: "
    const val LOG_DEVICE_ID = "Device ID: "
    const val LOG_TESTING_MODE_ENABLED = "Testing mode: enabled"
    const val LOG_TESTING_MODE_DISABLED = "Testing mode: disabled"
    /**
     * Blames a missing device ID on limited tracking, while the next constant reports the
     * initialization failure that follows from it.
     */
    const val LOG_LIMITED_TRACKING_ENABLED = "Unable to get device id. Please make sure that tracking is enabled"
    const val LOG_DEVICE_ID_INIT_FAILURE = "Initialization failure: Failed to get device Id"
    const val LOG_SDK_INIT_SUCCESS = "SDK init success"

    // API status code
    const val LOG_API_STATUS_CODE_200 = "Request successful. No error occurred"
    /**
     * UserLogger.logResponseStatus maps status 204 to this text and sends it through the error
     * method, so it appears at any level except NONE, unlike the 200 text, which needs VERBOSE.
     */
    const val LOG_API_STATUS_CODE_204 = "An error occurred while processing the request"
    const val LOG_API_STATUS_CODE_401 = "API Key token is missing"
    const val LOG_API_STATUS_CODE_403 = "API Key doesn't match with appID you set up"
    /**
     * Fallback text for any other status, including a null one.
     */
    const val LOG_API_STATUS_CODE_UNKNOWN = "Unknown error"

    // Get ad recommendation
    const val LOG_GET_BANNER = "Get Banner recommendation"
    const val LOG_GET_BANNER_SUCCESS = "Get Banner recommendation success"

    const val LOG_GET_MID_SIZE_RECOMMENDATION = "Get mid size recommendation"
    const val LOG_GET_MS_RECOMMENDATION_SUCCESS = "Get mid size recommendation success"

    const val LOG_GET_INTERSTITIAL_RECOMMENDATION = "Get interstitial recommendation"
    const val LOG_GET_INTER_RECOMMENDATION_SUCCESS = "Get interstitial recommendation success"

    // Ad recommendation
    const val LOG_VIDEO_PLAYER_SURFACE_ERROR = "Failed to set surface for video player"
    const val LOG_RECOMMENDATION_CLICKED = "User action: click on ad"
    const val LOG_RECOMMENDATION_DISPLAYED = "Displayed recommendation on screen"
    const val LOG_RECOMMENDATION_CLOSED = "Dismiss recommendation"
    const val LOG_SHOW_CONTENT_ERROR = "Failed to show content on screen"

    // Preload ad recommendation
    const val LOG_LOAD_STARTED = "Preload action started"
    const val LOG_LOAD_SUCCESS = "Preload action success"
    const val LOG_LOAD_EXPIRED = "Preload action expired"
}

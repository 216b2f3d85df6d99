package com.renbelix.crossdk.views.base

import android.content.Context
import android.util.AttributeSet
import com.renbelix.crossdk.utils.log.LogMessage
import com.renbelix.crossdk.utils.log.UserLogger
import com.renbelix.crossdk.utils.time.XPCountDownTimer
import com.renbelix.crossdk.views.listener.CrossDKLoadCallback

/**
 * Loader class that handles preload/live recommendation logic and timeouts
 */
abstract class BaseLoader: BaseVideoManager {
    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle)

    /**
     * Callback from Preload action
     */
    var loadCallback: CrossDKLoadCallback? = null

    /**
     * Whether Preload action was called and finished successfully
     */
    var isPreloadSuccess: Boolean = false

    /**
     * Whether there's a video available
     */
    var isVideoAvailable = true

    /**
     * Whether there's a preload action called earlier
     */
    var isPreloadRequested: Boolean = false

    /**
     * Whether recommendation was forced to load as banner
     */
    var isForcedBanner: Boolean = false

    /**
     * Whether recommendation was loaded/called live
     */
    var isInstantRecommendation: Boolean = false

    /**
     * Flag for recommendation expiration
     */
    private var isExpired: Boolean = false

    /**
     * Count down timer class that handles Preload action expiration
     */
    private var countdownTimer: XPCountDownTimer? = null

    abstract fun loadInstantRecommendation()

    abstract fun loadSpecificRecommendation()

    abstract fun showLoadedRecommendation()

    abstract fun showBannerRecommendation()

    abstract fun showForcedBanner()

    /**
     * The timer starts after the specific load is issued, and completion is reported separately
     * through onPreloadCompleted().
     */
    fun load(crossDKLoadCallback: CrossDKLoadCallback?) {
        loadCallback = crossDKLoadCallback
        isPreloadRequested = true
        isExpired = false
        loadSpecificRecommendation()
        launchTimeoutTimer()
        UserLogger.v(LogMessage.LOG_LOAD_STARTED)
    }

    fun show() {
        when {
            isExpired -> {
                loadCallback?.onRecommendationExpired()
            }
            // Checked before the preload branches, so an expired preload is reported through the
            // callback and nothing is shown or loaded live.
            isPreloadRequested && isPreloadSuccess && isVideoAvailable -> {
                showLoadedRecommendation()
            }
            isPreloadRequested && isPreloadSuccess && !isVideoAvailable -> {
                showBannerRecommendation()
            }
            // A preload that was requested but has not completed falls back to a banner, and
            // marking the video unavailable keeps later logic from treating it as a video.
            isPreloadRequested && !isPreloadSuccess && isVideoAvailable -> {
                isForcedBanner = true
                isVideoAvailable = false
                showForcedBanner()
            }
            else -> {
                isInstantRecommendation = true
                loadInstantRecommendation()
            }
        }
        // Every show() path ends the expiry window, so a later timer finish cannot mark this
        // recommendation expired.
        invalidateTimeoutTimer()
    }

    fun onPreloadCompleted() {
        isPreloadSuccess = true
        UserLogger.v(LogMessage.LOG_LOAD_SUCCESS)
        loadCallback?.onRecommendationLoaded()
    }

    /**
     * Method to handle Preload expiration timeout
     */
    private fun launchTimeoutTimer() {
        // A running timer is kept, so a repeated load() keeps the first 30-minute deadline instead
        // of restarting it; show() and the expiry clear it for the next preload.
        if (countdownTimer == null) {
            countdownTimer = object: XPCountDownTimer(LOAD_TIMEOUT_TIME, TIMEOUT_INTERVAL) {
                override fun onTimerTick(millisUntilFinished: Long) {
                }

                override fun onTimerFinish() {
                    // Set before the callback so that a show() issued from inside
                    // onRecommendationExpired already takes the expired branch.
                    isExpired = true
                    countdownTimer = null
                    loadCallback?.onRecommendationExpired()
                    stopVideoPlaying()
                    UserLogger.v(LogMessage.LOG_LOAD_EXPIRED)
                }
            }
            countdownTimer?.start()
        }
    }

    /**
     * Method to cancel Preload expiration timer
     */
    private fun invalidateTimeoutTimer() {
        countdownTimer?.cancel()
        countdownTimer = null
    }

    private companion object {
        /**
         * 30 * 60 * 1000 = 1,800,000 ms; the tick interval is half of that, 900,000 ms, and the
         * tick handler does nothing.
         */
        private const val LOAD_TIMEOUT_TIME = 30 * 60 * 1000L //30 minutes
        private const val TIMEOUT_INTERVAL = LOAD_TIMEOUT_TIME / 2
    }
}

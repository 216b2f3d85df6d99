/*
 * Turns recommendation results into a displayed ad, choosing between a video layout and a
 * swipeable banner. The video overload stores the app data and marks the recommendation available.
 * When isForcedBanner is set, it then builds a banner at once; otherwise it inflates the video
 * layout and starts the video source. The banner-only overload always builds a banner. Preload
 * completes immediately for banners, and in onVideoPrepared for video when a preload was
 * requested. showForcedBanner later reuses the stored fields to swap the video for a banner. A
 * video failure while the video is still awaited fails the whole recommendation.
 */
package com.renbelix.crossdk.views.shared

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.renbelix.crossdk.R
import com.renbelix.crossdk.models.TrackingLinks
import com.renbelix.crossdk.utils.inflateLayout
import com.renbelix.crossdk.views.base.BaseLoader
import com.renbelix.crossdk.views.iviews.ViewCallback

abstract class SharedView : BaseLoader, ViewCallback {

    /**
     * These stay empty until the video overload succeeds, so showForcedBanner does nothing after a
     * banner-only result.
     */
    private var currentAppId = ""

    private var currentAppTitle = ""
    private var currentAppDescription = ""
    private var currentAppImage = ""

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    /**
     * Playback is stopped only when the video layout was set up.
     */
    override fun destroy() {
        super.destroy()
        if (isVideoAvailable) {
            stopVideoPlaying()
        }
    }

    override fun onSdkRecommendationSuccess(
        rAppId: String,
        name: String,
        description: String,
        logoUrl: String,
        videoUrl: String,
        links: TrackingLinks
    ) {
        currentAppId = rAppId
        currentAppTitle = name
        currentAppDescription = description
        currentAppImage = logoUrl

        isRecommendationAvailable = true
        currentTrackingLinks = links

        // A forced banner ignores videoUrl; with isVideoAvailable false, a later onVideoFailure is
        // ignored.
        if (isForcedBanner) {
            isVideoAvailable = false
            inflateBanner()
            setupBanner(rAppId, name, description, logoUrl, true)
            onPreloadCompleted()
        } else {
            isVideoAvailable = true
            inflateSpecificLayout()
            initVideoSource(videoUrl)
            setupBanner(rAppId, name, description, logoUrl, false)
        }

        // Displays now only for instant or forced-banner requests; otherwise display waits for
        // showLoadedRecommendation or showBannerRecommendation.
        showInstantDisplay()
    }

    override fun onSdkRecommendationSuccess(
        rAppId: String,
        name: String,
        description: String,
        logoUrl: String,
        links: TrackingLinks
    ) {
        isRecommendationAvailable = true
        currentTrackingLinks = links
        isVideoAvailable = false

        inflateBanner()

        setupBanner(rAppId, name, description, logoUrl, true)

        onPreloadCompleted()

        showInstantDisplay()
    }

    /**
     * Clears both flags and then reports load failure and no recommendation, each only if its
     * callback is set.
     */
    override fun onSdkRecommendationFailure() {
        isRecommendationAvailable = false
        isPreloadSuccess = false

        loadCallback?.onRecommendationLoadFailure()

        contentCallback?.onNoRecommendation()
    }

    override fun showLoadedRecommendation() {
        startVideoPlaying()
        showParentView()
    }

    override fun showBannerRecommendation() {
        showParentView()
    }

    override fun showForcedBanner() {

        // Acts only after the video overload has stored the app data; it then replaces the playing
        // video with a banner built from that data.
        if (currentAppId.isNotEmpty()) {
            stopVideoPlaying()
            inflateBanner()
            setupBanner(currentAppId, currentAppTitle, currentAppDescription, currentAppImage, true)
            showParentView()
        }
    }

    open fun showInstantDisplay() {
        if (isInstantRecommendation || isForcedBanner)
            showParentView()
    }

    override fun onVideoPrepared() {
        // The preload completes only when one was requested; otherwise a prepared video just waits
        // to be shown.
        if (isPreloadRequested) {
            onPreloadCompleted()
        }
    }

    /**
     * A video that can't be had fails the recommendation waiting on it; once the ad is closed or
     * has fallen back to a banner, a late failure changes nothing.
     */
    override fun onVideoFailure() {
        if (isRecommendationAvailable && isVideoAvailable) {
            onSdkRecommendationFailure()
        }
    }

    open fun inflateBanner() {
        inflateLayout(context, this, R.layout.view_crossdk)
        initBannerSubViews()

        // The swipe listener goes on the clickable view's parent, while presses are detected on
        // the clickable view itself.
        val parent = clickableView.parent as View
        setSwipeToDismiss(parent, clickableView)
    }
}

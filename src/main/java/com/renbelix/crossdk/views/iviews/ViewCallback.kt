/*
 * Adds a success overload to the banner callback that also carries a video URL.
 */
package com.renbelix.crossdk.views.iviews

import com.renbelix.crossdk.models.TrackingLinks

interface ViewCallback : BannerViewCallback {
    fun onSdkRecommendationSuccess(
        rAppId: String,
        name: String,
        description: String,
        logoUrl: String,
        videoUrl: String,
        links: TrackingLinks
    )
}

/*
 * Receives a recommendation result: app id, name, description, logo URL and tracking links, or
 * failure.
 */
package com.renbelix.crossdk.views.iviews

import com.renbelix.crossdk.models.TrackingLinks

interface BannerViewCallback {

    fun onSdkRecommendationSuccess(
            rAppId: String,
            name: String,
            description: String,
            logoUrl: String,
            links: TrackingLinks)

    fun onSdkRecommendationFailure()
}

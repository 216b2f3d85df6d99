/*
 * Immutable record of one recommended app, where only videoUrl may be null and it defaults to
 * null.
 */
package com.renbelix.crossdk.models

data class RecommendationModel(
    val appId: String,
    val appName: String,
    val appDescription: String,
    val logoUrl: String,
    val videoUrl: String? = null,
    val tracking: TrackingLinks,
)

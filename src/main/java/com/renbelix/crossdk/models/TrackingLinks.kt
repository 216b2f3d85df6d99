/*
 * Immutable tracking URLs for one recommendation; click state defaults to false and the video
 * completion link to null.
 */
package com.renbelix.crossdk.models

data class TrackingLinks(
    val impressionLink: String,
    val dismissLink: String,
    val clickLink: String,
    val showLink: String,
    val isClicked: Boolean = false,
    val videoCompletionLink: String? = null,
)

/*
 * Result of the recommendation request; the response is nullable and may hold an error status.
 */
package com.renbelix.crossdk.network.api

import com.renbelix.crossdk.exception.NetworkException
import com.renbelix.crossdk.network.Response

interface RecommendationApiCallback {

    fun onRecommendationResponse(response: Response?)

    fun onRecommendationFailure(exception: NetworkException)
}

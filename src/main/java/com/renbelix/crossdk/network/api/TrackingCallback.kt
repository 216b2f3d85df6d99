/*
 * Outcome of one tracking request; the error may be null.
 */
package com.renbelix.crossdk.network.api

import com.renbelix.crossdk.exception.NetworkException

interface TrackingCallback {

    fun onTrackingSuccess()

    fun onTrackingError(exception: NetworkException?)
}

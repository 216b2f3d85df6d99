/*
 * Result of the init request; the response is nullable, so implementations must check it.
 */
package com.renbelix.crossdk.network.api

import com.renbelix.crossdk.exception.NetworkException
import com.renbelix.crossdk.network.Response

interface InitSdkApiCallback {

    fun onSdkInitResponse(response: Response?)

    fun onSdkInitFailure(exception: NetworkException)
}

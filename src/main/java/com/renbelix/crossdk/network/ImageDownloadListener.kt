/*
 * Receives a decoded image, or the failure, from ImageDownloader.
 */
package com.renbelix.crossdk.network

import android.graphics.Bitmap

interface ImageDownloadListener {

    fun onResponse(bitmap: Bitmap)

    fun onFailure(exception: Exception?)
}

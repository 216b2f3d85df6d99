/*
 * Receives the downloaded video file, or the failure, from VideoDownloader.
 */
package com.renbelix.crossdk.network

import java.io.File

interface VideoDownloadListener {

    fun onResponse(file: File)

    fun onFailure(exception: Exception?)
}

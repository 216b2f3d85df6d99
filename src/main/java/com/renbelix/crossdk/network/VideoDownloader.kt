package com.renbelix.crossdk.network

import android.content.Context
import java.io.File
import java.net.URL

/**
 * Downloads videos into the app's cache folder off the main thread and hands over the file on the
 * main looper; clearCache deletes every file it downloaded.
 */
internal object VideoDownloader {

    /**
     * Null until init. createTempFile with a null folder uses the system temp folder.
     */
    private var cacheDir: File? = null

    private val files = mutableListOf<File>()

    fun init(context: Context) {
        cacheDir = context.cacheDir
    }

    fun clearCache() {
        // Downloads add to files from worker threads, so every access holds its lock.
        synchronized(files) {
            files.forEach { it.delete() }
            files.clear()
        }
    }

    class Request {

        private var url = ""

        fun url(url: String) = apply { this.url = url }

        fun execute(listener: VideoDownloadListener) {
            NetworkExecutor.execute(
                {
                    // The file is listed before the copy starts, so clearCache also deletes a file
                    // left half written by a failed download.
                    val file = File.createTempFile("crossdk_video", ".mp4", cacheDir)
                    synchronized(files) { files.add(file) }
                    URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                    file
                },
                listener::onResponse,
                listener::onFailure
            )
        }
    }
}

package com.renbelix.crossdk.network

import android.graphics.BitmapFactory
import java.io.IOException
import java.net.URL

/**
 * Fetches an image and decodes it off the main thread; the listener is called on the main looper.
 */
internal object ImageDownloader {

    class Request {

        private var url = ""

        fun url(url: String) = apply { this.url = url }

        /**
         * An empty url makes URL throw MalformedURLException, which reaches onFailure.
         */
        fun execute(listener: ImageDownloadListener) {
            NetworkExecutor.execute(
                {
                    // decodeStream returns null for bytes that are not an image; throwing makes
                    // that reach onFailure instead of onResponse with null.
                    URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                        ?: throw IOException("Not an image: $url")
                },
                listener::onResponse,
                listener::onFailure
            )
        }
    }
}

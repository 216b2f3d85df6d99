/*
 * Builds the three CrossDK API calls and sends them through one private request helper. Init POSTs
 * a JSON body, while recommendation and tracking are GETs, the recommendation carrying its fields
 * as query parameters. The helper sends the key header when a key is given and hands every HTTP
 * status, error codes included, to the response callback after logging it. Only an exception
 * thrown while connecting, writing or reading reaches the failure callback, so the callers must
 * check isSuccessful themselves.
 */
package com.renbelix.crossdk.network.api

import android.net.Uri
import com.renbelix.crossdk.exception.NetworkException
import com.renbelix.crossdk.models.CreativeOrientation
import com.renbelix.crossdk.models.CreativeType
import com.renbelix.crossdk.network.Endpoints
import com.renbelix.crossdk.network.NetworkExecutor
import com.renbelix.crossdk.network.Response
import com.renbelix.crossdk.utils.log.UserLogger
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * HTTP calls to the CrossDK API. Each call runs off the main thread and reaches its callback on
 * the main looper; a failure to connect reaches the callback as a NetworkException.
 */
internal class CrossDKApi {

    fun initCrossDK(
        apiKey: String?,
        appId: String?,
        userId: String?,
        deviceId: String?,
        callback: InitSdkApiCallback
    ) {
        // JSONObject.put with a null value stores no key, so a missing app, user or device id is
        // left out of the body.
        val body = JSONObject()
            .put("app_id", appId)
            .put("user_id", userId)
            .put("device_id", deviceId)
        // A non-null body makes this a POST.
        request(Endpoints.API_INIT, apiKey, body.toString(), callback::onSdkInitResponse, callback::onSdkInitFailure)
    }

    fun getRecommendation(
        apiKey: String?,
        appId: String?,
        deviceId: String,
        creativeType: CreativeType,
        orientation: CreativeOrientation,
        androidVersion: String,
        deviceModel: String,
        language: String?,
        country: String?,
        sdkVersion: String,
        callback: RecommendationApiCallback
    ) {
        // Starts from the current Endpoints value on each call, so changing that field redirects
        // later requests.
        val url = Uri.parse(Endpoints.API_RECOMMENDATION).buildUpon()
        // The map keeps its listed order, and null values are skipped; for example, with language
        // and country null the query has seven parameters and neither key.
        mapOf(
            "app_id" to appId,
            "device_id" to deviceId,
            "creative_type" to creativeType.code,
            "orientation" to orientation.code,
            "android_version" to androidVersion,
            "device_model" to deviceModel,
            "language" to language,
            "country" to country,
            "sdk_version" to sdkVersion
        ).forEach { (name, value) -> value?.let { url.appendQueryParameter(name, it) } }
        // A null body makes this a GET, with the API key still sent as a header.
        request(url.build().toString(), apiKey, null, callback::onRecommendationResponse, callback::onRecommendationFailure)
    }

    /**
     * link is used as the full URL, without extra parameters.
     */
    fun reportTracking(apiKey: String?, link: String, callback: TrackingCallback) {
        request(link, apiKey, null, { response ->
            if (response.isSuccessful) {
                callback.onTrackingSuccess()
            } else {
                // A non-2xx status is turned into an error carrying the response body as its
                // message, which may be empty.
                callback.onTrackingError(NetworkException(response.asString()))
            }
        }, callback::onTrackingError)
    }

    /** POSTs body as JSON when it is given, else GETs the url. */
    private fun request(
        url: String,
        apiKey: String?,
        body: String?,
        onResponse: (Response) -> Unit,
        onFailure: (NetworkException) -> Unit
    ) {
        // The block runs on a worker thread; its Response, or the exception it throws, is posted
        // to the main looper.
        NetworkExecutor.execute({
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                // A null key sends the request without the header.
                apiKey?.let { connection.setRequestProperty(API_KEY_HEADER, it) }
                if (body != null) {
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body.toByteArray()) }
                }
                val status = connection.responseCode
                // Below 400 the body is read from inputStream; for error codes it is read from
                // errorStream, which can be null.
                val stream = if (status < 400) connection.inputStream else connection.errorStream
                // A missing stream gives an empty body rather than null.
                Response(status, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
            } finally {
                // Runs on every path, including a failed write or read.
                connection.disconnect()
            }
        }, { response ->
            UserLogger.logResponseStatus(response.code)
            // The status has already been logged; success is not checked here.
            onResponse(response)
        }, { onFailure(NetworkException(it.message)) })
    }

    private companion object {
        /**
         * Header that carries the key on every request that has one.
         */
        const val API_KEY_HEADER = "X-Api-Key"
    }
}

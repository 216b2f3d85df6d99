package com.renbelix.crossdk.network

import org.json.JSONObject

/**
 * One HTTP exchange: its status code and its body as text (empty when there is none).
 */
class Response(val code: Int, private val body: String) {

    /**
     * Only 2xx counts. For example, 204 is successful; 302 and 404 are not.
     */
    val isSuccessful: Boolean
        get() = code in 200..299

    fun asString(): String = body

    /** Throws JSONException when the body is not a JSON object. */
    fun asJSONObject(): JSONObject = JSONObject(body)
}

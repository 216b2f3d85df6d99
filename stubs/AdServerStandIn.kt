/*
 * Stand-in for the CrossDK ad server (the hosts in network.Endpoints), which can't be reached from
 * here. A small HTTP server on 127.0.0.1 that answers the SDK's initialization and recommendation
 * requests from a table of API keys and a small catalogue of apps, serves the logos and videos its
 * answers link to, and records every tracking link that is hit.
 */
package com.renbelix.crossdk.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import org.json.JSONObject

class AdServerStandIn(
    private val catalogue: List<App> = CATALOGUE,
    port: Int = 0,
) {

    /**
     * An app the server can recommend; logo false links a logo that it does not serve, video false
     * gives no video, and videoServed false links a video that it does not serve.
     */
    data class App(
        val id: String,
        val name: String,
        val description: String,
        val color: Int,
        val video: Boolean = true,
        val logo: Boolean = true,
        val videoServed: Boolean = true,
    )

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Tracking events as they reached the server: "event appId", e.g. "impression com.example.a". */
    val events: MutableList<String> = CopyOnWriteArrayList()

    val baseUrl get() = "http://127.0.0.1:${server.address.port}"
    val initUrl get() = "$baseUrl/v1/tracking/initialization"
    val recommendationUrl get() = "$baseUrl/v2/recommendation"

    init {
        server.createContext("/v1/tracking/initialization") { handle(it) { initialize(it) } }
        server.createContext("/v2/recommendation") { handle(it) { recommend(it) } }
        server.createContext("/logo/") { handle(it) { logo(it) } }
        server.createContext("/video/") { handle(it) { video(it) } }
        server.createContext("/track/") { handle(it) { track(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private class Answer(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json")

    private fun handle(exchange: HttpExchange, answer: (HttpExchange) -> Answer) {
        val result = answer(exchange)
        exchange.responseHeaders.add("Content-Type", result.type)
        exchange.sendResponseHeaders(result.status, if (result.body.isEmpty()) -1 else result.body.size.toLong())
        if (result.body.isNotEmpty()) exchange.responseBody.write(result.body)
        exchange.close()
    }

    /** 401 without a key, 403 when the key is not the app's, else null. */
    private fun refusal(exchange: HttpExchange, appId: String?): Answer? {
        val key = exchange.requestHeaders.getFirst("X-Api-Key") ?: return Answer(401)
        return if (API_KEYS[key] == appId) null else Answer(403)
    }

    private fun initialize(exchange: HttpExchange): Answer {
        val request = JSONObject(exchange.requestBody.readBytes().decodeToString())
        return refusal(exchange, request.optString("app_id", null)) ?: Answer(200, "{}".toByteArray())
    }

    private fun recommend(exchange: HttpExchange): Answer {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val appId = query["app_id"]
        refusal(exchange, appId)?.let { return it }
        val type = query["creative_type"] ?: return Answer(400)
        val orientation = query["orientation"] ?: "portrait"
        val app = catalogue.firstOrNull { it.id != appId } ?: return Answer(204)
        val track = "$baseUrl/track"
        val answer = JSONObject()
            .put("recommended_app_id", app.id)
            .put("app_details", JSONObject()
                .put("name", app.name)
                .put("description", app.description)
                .put("logo_url", "$baseUrl/logo/${app.id}.png"))
            .put("impression_tracking_url", "$track/impression/${app.id}")
            .put("dismiss_tracking_url", "$track/dismiss/${app.id}")
            .put("click_tracking_url", "$track/click/${app.id}")
            .put("show_tracking_url", "$track/show/${app.id}")
        if (type != "native_banner" && app.video) {
            answer.put("video", JSONObject()
                .put("video_url", "$baseUrl/video/${app.id}-$orientation.mp4")
                .put("playing_completion_tracking_url", "$track/completion/${app.id}"))
        }
        return Answer(200, answer.toString().toByteArray())
    }

    /** A solid square in the app's colour. */
    private fun logo(exchange: HttpExchange): Answer {
        val app = catalogue.firstOrNull { exchange.requestURI.path == "/logo/${it.id}.png" && it.logo }
            ?: return Answer(404)
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, app.color)
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return Answer(200, png, "image/png")
    }

    /**
     * The video file: a placeholder payload naming the app and orientation, since the host's media
     * player (Robolectric's) plays from media info it is given, not from the bytes.
     */
    private fun video(exchange: HttpExchange): Answer {
        val name = exchange.requestURI.path.removePrefix("/video/")
        if (catalogue.none { name.startsWith("${it.id}-") && it.video && it.videoServed }) return Answer(404)
        return Answer(200, "placeholder video $name".toByteArray(), "video/mp4")
    }

    private fun track(exchange: HttpExchange): Answer {
        events += exchange.requestURI.path.removePrefix("/track/").replace("/", " ")
        return Answer(200)
    }

    companion object {
        /** API keys and the app id each belongs to. */
        val API_KEYS = mapOf("demo-api-key" to "com.example.host")

        val CATALOGUE = listOf(
            App("com.example.host", "Host App", "The app that shows the ads", 0xFF607D8B.toInt()),
            App("com.example.puzzle", "Puzzle Quest", "Match tiles and clear the board", 0xFF1E88E5.toInt()),
            App("com.example.runner", "Sky Runner", "Jump from roof to roof", 0xFFFB8C00.toInt()),
        )

        /** Serves on the given port (8080 by default) until the process ends. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = AdServerStandIn(port = args.firstOrNull()?.toInt() ?: 8080).start()
            println("CrossDK ad server stand-in on ${server.baseUrl}")
        }
    }
}

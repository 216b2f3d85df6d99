/*
 * Base class for the SDK tests: before each test it resets the controller's listener, sets verbose
 * logging and a fixed video duration, builds a plain Activity and starts a fresh AdServerStandIn
 * with the endpoints pointed at it. One Recorder object serves as every SDK listener and appends a
 * short name per callback to calls. The helpers run the SDK setup, pump the main looper until a
 * condition holds, advance the looper clock, attach views and replay touches, and each test stops
 * its server afterwards.
 */
package com.renbelix.crossdk

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.renbelix.crossdk.controller.CrossDKController
import com.renbelix.crossdk.network.Endpoints
import com.renbelix.crossdk.network.OnInitCrossDKListener
import com.renbelix.crossdk.stubs.AdServerStandIn
import com.renbelix.crossdk.views.listener.CrossDKContentCallback
import com.renbelix.crossdk.views.listener.CrossDKLoadCallback
import com.renbelix.crossdk.views.listener.CrossDKRewardedCallback
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Hosts the SDK in an Activity, against the ad server stand-in, and records every callback the
 * SDK makes by name in calls.
 */
@RunWith(RobolectricTestRunner::class)
abstract class CrossDKTestBase {

    lateinit var server: AdServerStandIn
    lateinit var activity: Activity
    /**
     * Copy-on-write, so a pass over the list in a wait condition never throws
     * ConcurrentModificationException while a callback adds a name.
     */
    val calls: MutableList<String> = CopyOnWriteArrayList()

    /**
     * One instance per test, passed as init listener, content, load and rewarded callback alike.
     */
    val recorder = Recorder()

    /**
     * Inner, so every name goes into this test's calls list.
     */
    inner class Recorder : OnInitCrossDKListener, CrossDKContentCallback, CrossDKLoadCallback,
        CrossDKRewardedCallback {
        override fun onInitSuccess() { calls += "initSuccess" }
        override fun onInitFailure(exception: Exception) { calls += "initFailure" }
        override fun onRecommendationDisplayed() { calls += "displayed" }
        override fun onRecommendationClicked() { calls += "clicked" }
        override fun onRecommendationClosed() { calls += "closed" }
        override fun onUnsupportedApiVersion() { calls += "unsupportedApiVersion" }
        override fun onConfigurationError() { calls += "configurationError" }
        override fun onNoRecommendation() { calls += "noRecommendation" }
        override fun onShowContentError() { calls += "showContentError" }
        override fun onRecommendationLoaded() { calls += "loaded" }
        override fun onRecommendationLoadFailure() { calls += "loadFailure" }
        override fun onRecommendationExpired() { calls += "expired" }
        override fun onUserRewarded() { calls += "rewarded" }
    }

    @Before
    fun startHost() {
        // The controller is a singleton: drop the view a previous test left registered.
        CrossDKController.setSdkInitListener(null)
        CrossDKConfig.Setting.logLevel = CrossDKConfig.LOG.VERBOSE
        // Every media source reports VIDEO_MS of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0) }
        // A plain Activity, built through its lifecycle up to resumed, gives the views a window to
        // attach to.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        startServer()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Tests may call this again with their own catalogue; the running server is stopped first, and
     * the endpoints follow the new one.
     */
    fun startServer(catalogue: List<AdServerStandIn.App> = AdServerStandIn.CATALOGUE) {
        if (::server.isInitialized) server.stop()
        server = AdServerStandIn(catalogue).start()
        Endpoints.API_INIT = server.initUrl
        Endpoints.API_RECOMMENDATION = server.recommendationUrl
    }

    /** Sets the SDK up and waits for its answer. */
    fun setup(deviceId: String? = "test-device", apiKey: String? = API_KEY) {
        // Counts earlier init answers, so a second setup waits for a new one; for example, with
        // one answer already recorded it waits until there are two.
        val answers = calls.count { it.startsWith("init") }
        // Both ids can be passed as null to test setup without them.
        CrossDKConfig.Builder(apiKey, APP_ID).deviceId(deviceId).setup(activity, recorder)
        waitUntil { calls.count { it.startsWith("init") } > answers }
    }

    /**
     * Returns as soon as any one of the names has been recorded.
     */
    fun waitFor(vararg anyOf: String) = waitUntil { anyOf.any { it in calls } }

    /** Runs the main looper, without moving its clock, until condition holds. */
    fun waitUntil(condition: () -> Boolean) {
        // Wall-clock limit of ten seconds across all passes.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // On timeout, check throws IllegalStateException whose message lists the callbacks so
            // far.
            check(System.currentTimeMillis() < deadline) { "timed out; callbacks so far: $calls" }
            shadowOf(Looper.getMainLooper()).idle()
            // Gives the network threads time to post their results between passes.
            Thread.sleep(10)
        }
    }

    /**
     * Unlike waitUntil, this advances the looper clock, so delayed posts and animations run.
     */
    fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun <T : View> attach(view: T): T = view.also {
        // Replaces the activity's content, so only one view is attached at a time.
        activity.setContentView(it)
        // Gives the new view a layout pass before the test touches it.
        idleFor(100)
    }

    /**
     * Touches target through root, as the window would, moving to toX before lifting if given; with
     * cancel, a parent takes the gesture over instead of the finger lifting.
     */
    fun touch(root: ViewGroup, target: View, toX: Float? = null, cancel: Boolean = false) {
        val rect = Rect()
        target.getDrawingRect(rect)
        root.offsetDescendantRectToMyCoords(target, rect)
        // The centre of target, in root's coordinates.
        val (x, y) = rect.exactCenterX() to rect.exactCenterY()
        // The gesture's event times are 0 ms for down, 10 ms for the move and 20 ms for the end,
        // all with no meta state.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        toX?.let { root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, it, y, 0)) }
        val end = if (cancel) MotionEvent.ACTION_CANCEL else MotionEvent.ACTION_UP
        // When a move was made, the gesture ends at toX; otherwise it ends where it began.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 20, end, toX ?: x, y, 0))
    }

    /** The tracking events the server has received for the recommended app, e.g. "impression". */
    fun trackedEvents(): List<String> = server.events.map { it.substringBefore(" ") }

    /**
     * The same key and app id as the example, plus the app the catalogue recommends and the video
     * length in milliseconds.
     */
    companion object {
        const val API_KEY = "demo-api-key"
        const val APP_ID = "com.example.host"
        const val RECOMMENDED_APP = "com.example.puzzle"
        const val VIDEO_MS = 8000
    }
}

/*
 * Runs ExampleActivity under Robolectric against AdServerStandIn and a registered advertising-ID
 * service, and prints what each ad ends up showing. The endpoints, the ID service and the media
 * durations are set before the activity is built, because onCreate starts setup at once. The test
 * then pumps the main looper until every ad is showing with a bitmap logo, or 20 seconds pass, and
 * prints each ad's state and the tracking events. Finally it advances the clock past the video
 * length and prints the events again.
 */
package com.renbelix.crossdk.example

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import com.renbelix.crossdk.R
import com.renbelix.crossdk.network.Endpoints
import com.renbelix.crossdk.stubs.AdServerStandIn
import com.renbelix.crossdk.stubs.AdvertisingIdServiceStandIn
import com.renbelix.crossdk.views.base.BaseView
import com.renbelix.crossdk.views.subviews.VideoPlayer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The host's part of the example: Robolectric stands for the device, the stand-ins in stubs/ for
 * the ad server and the advertising-ID service. Runs ExampleActivity until its three ads show,
 * printing the SDK's log lines and the example's callbacks as they come.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {

    @Test
    fun run() {
        // Sends android.util.Log output, including the SDK's verbose lines, to standard output.
        ShadowLog.stream = System.out
        val server = AdServerStandIn().start()
        // Both endpoints must point at the local server before the activity exists, since setup in
        // onCreate uses them.
        Endpoints.API_INIT = server.initUrl
        Endpoints.API_RECOMMENDATION = server.recommendationUrl
        AdvertisingIdServiceStandIn("38400000-8cf0-11bd-b23e-10b96e40000d", false)
            .register(RuntimeEnvironment.getApplication())
        // Every media source reports a duration of 8000 ms and no preparation delay, so the
        // players prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(8000, 0) }

        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        val ads = listOf("banner" to activity.banner, "mid-size" to activity.midSize, "interstitial" to activity.interstitial)
        // A wall-clock limit: if the ads never all show, the loop ends after 20 seconds and the
        // report still prints without failing the test.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline && !ads.all { (_, ad) -> ad.isShowing() && hasLogo(ad) }) {
            // idleFor moves the looper clock 100 ms and runs what became due; the sleep gives the
            // network threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // A last pause and idle pick up results that were posted after the loop's final check.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        println("\n=== What the example shows ===")
        for ((name, ad) in ads) {
            // The first id belongs to the banner's layout; the mid-size layout uses the ms_ ids,
            // so the second lookup covers it.
            val title = ad.findViewById<TextView>(R.id.tv_av_x_promo_app_title)
                ?: ad.findViewById(R.id.ms_tv_av_x_promo_app_title)
            // The banner has neither id, so video stays null and its line carries no playing
            // state.
            val video: VideoPlayer? = ad.findViewById(R.id.ms_vp_av_x_promo_video_player)
                ?: ad.findViewById(R.id.i_vp_av_x_promo_video_player)
            println("$name: shown=${ad.isShowing()}, app=\"${title?.text}\", logo=${hasLogo(ad)}" +
                (video?.let { ", video playing=${it.isPlaying()}" } ?: ""))
        }
        println("Tracking events the ad server recorded: ${server.events}")

        println("\n=== Letting the videos play to their end ===")
        // Ten seconds of looper time passes the 8000 ms duration set above, so the players can
        // reach their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        Thread.sleep(500)
        println("Tracking events the ad server recorded: ${server.events}")
        server.stop()
    }

    /**
     * True only once the logo ImageView holds a BitmapDrawable, so a drawable of any other type
     * does not count as a loaded logo.
     */
    private fun hasLogo(ad: BaseView): Boolean {
        val logo = ad.findViewById<ImageView>(R.id.iv_av_x_promo_app) ?: ad.findViewById(R.id.ms_iv_av_x_promo_app)
        return logo?.drawable is BitmapDrawable
    }
}

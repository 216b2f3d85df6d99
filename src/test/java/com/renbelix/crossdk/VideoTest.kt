/*
 * Exercises mid-size and interstitial video ads: preload and show, muted start, close countdown
 * and sound toggle, reward gating, failed loads, the banner fallback and the thirty-minute preload
 * expiry. `ad` sets up the SDK and attaches a view wired to the recorder. `player` reaches into a
 * view's VideoPlayer so tests can read playback state and volume. Time moves only through
 * `idleFor` and the wait helpers, so countdown and expiry checks run in simulated milliseconds.
 */
package com.renbelix.crossdk

import android.media.MediaPlayer
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.TextView
import com.renbelix.crossdk.network.Endpoints
import com.renbelix.crossdk.stubs.AdServerStandIn
import com.renbelix.crossdk.views.CrossDKInterstitialView
import com.renbelix.crossdk.views.CrossDKMidSizeView
import com.renbelix.crossdk.views.shared.SharedView
import com.renbelix.crossdk.views.subviews.VideoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State.STARTED

class VideoTest : CrossDKTestBase() {

    /**
     * Every ad view goes through here, so setup always runs before the view is attached and its
     * content callback is the recorder.
     */
    private fun <T : SharedView> ad(view: T): T {
        setup()
        return attach(view).apply { setCrossDKContentCallback(recorder) }
    }

    private fun player(ad: SharedView, id: Int): ShadowMediaPlayer? {
        // Reads VideoPlayer's private `mediaPlayer` field by name, so renaming that field breaks
        // every playback assertion. The result is null when the view has no player with that id.
        val field = VideoPlayer::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }
        return ad.findViewById<VideoPlayer>(id)?.let { shadowOf(field.get(it) as MediaPlayer) }
    }

    /**
     * `setRewarded` comes before `show`. Waiting for STARTED makes the later timed checks count
     * from the start of playback.
     */
    private fun interstitial(rewarded: Boolean) = ad(CrossDKInterstitialView(activity)).apply {
        setRewarded(rewarded, recorder)
        show()
        waitUntil { player(this, R.id.i_vp_av_x_promo_video_player)?.state == STARTED }
    }

    /** The ad shows the banner layout, without a video player. */
    private fun assertBanner(ad: SharedView) {
        assertTrue(ad.isShowing())
        assertEquals("Puzzle Quest", ad.findViewById<TextView>(R.id.tv_av_x_promo_app_title).text)
        assertNull(ad.findViewById(R.id.ms_vp_av_x_promo_video_player))
    }

    @Test
    fun midSizeLoadsThenPlaysMutedWithCountdownAndSoundToggle() {
        val midSize = ad(CrossDKMidSizeView(activity))
        midSize.load(recorder)
        waitFor("loaded")
        val player = player(midSize, R.id.ms_vp_av_x_promo_video_player)!!
        val close = midSize.findViewById<View>(R.id.ms_iv_av_x_promo_close_ad)
        val timer = midSize.findViewById<View>(R.id.ms_tv_av_x_promo_close_ad_timer)
        // Loading alone prepares the ad but does not display it.
        assertFalse(midSize.isShowing())

        midSize.show()
        assertTrue(midSize.isShowing())
        assertEquals(STARTED, player.state)
        // Playback starts muted, with a left volume of 0.
        assertEquals(0f, player.leftVolume)
        assertEquals(View.GONE, close.visibility)
        assertEquals(View.VISIBLE, timer.visibility)
        // After 5.5 simulated seconds the countdown is over, and the close button has replaced the
        // timer.
        idleFor(5500)
        assertEquals(View.VISIBLE, close.visibility)
        assertEquals(View.GONE, timer.visibility)

        // Clicking the sound checkbox unmutes the player to full volume, 1.
        midSize.findViewById<CheckBox>(R.id.ms_cb_av_x_promo_btn_sound).performClick()
        assertEquals(1f, player.leftVolume)
        // Tracking hits reach the server asynchronously, so the test waits for two and then
        // compares them without regard to order.
        waitUntil { trackedEvents().size == 2 }
        assertEquals(setOf("show", "impression"), trackedEvents().toSet())
    }

    @Test
    fun rewardedInterstitialKeepsCloseHiddenUntilTheVideoEndsThenRewards() {
        val interstitial = interstitial(rewarded = true)
        val close = interstitial.findViewById<View>(R.id.i_v_av_x_promo_close_ad)
        assertTrue(interstitial.isShowing())
        // A shown interstitial sets the window to full screen.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)

        // One second before the video ends, close is still hidden and no reward has been given.
        // The next 1500 ms cross the end, at VIDEO_MS + 500.
        idleFor(VIDEO_MS - 1000L)
        assertEquals(View.GONE, close.visibility)
        assertFalse("rewarded" in calls)

        idleFor(1500)
        assertEquals(View.VISIBLE, close.visibility)
        assertTrue("rewarded" in calls)
        waitUntil { "completion" in trackedEvents() }
    }

    @Test
    fun interstitialThatIsNotRewardedGivesNoReward() {
        val interstitial = interstitial(rewarded = false)

        // This runs past the end of the video: close appears, but with rewarded false no
        // "rewarded" call is made.
        idleFor(VIDEO_MS + 500L)
        waitUntil { "completion" in trackedEvents() }

        assertEquals(View.VISIBLE, interstitial.findViewById<View>(R.id.i_v_av_x_promo_close_ad).visibility)
        assertFalse("rewarded" in calls)
    }

    @Test
    fun malformedRecommendationFailsTheLoad() {
        val midSize = ad(CrossDKMidSizeView(activity))
        // Pointing the recommendation endpoint at a PNG makes the answer unparseable. The load
        // fails with noRecommendation, and a later `show` displays nothing.
        Endpoints.API_RECOMMENDATION = "${server.baseUrl}/logo/$RECOMMENDED_APP.png"

        midSize.load(recorder)
        waitFor("loadFailure")

        assertTrue("noRecommendation" in calls)
        midSize.show()
        assertFalse(midSize.isShowing())
    }

    @Test
    fun videoThatCantBeFetchedFailsTheLoad() {
        startServer(AdServerStandIn.CATALOGUE.map { it.copy(videoServed = false) })
        val midSize = ad(CrossDKMidSizeView(activity))

        midSize.load(recorder)
        waitFor("loadFailure")

        assertFalse("loaded" in calls)
    }

    @Test
    fun answerWithoutVideoFallsBackToTheBanner() {
        // With video false the answer carries no video object. A `show` with no preload then
        // displays the banner layout.
        startServer(AdServerStandIn.CATALOGUE.map { it.copy(video = false) })
        val midSize = ad(CrossDKMidSizeView(activity))

        midSize.show()
        waitFor("displayed")

        assertBanner(midSize)
    }

    @Test
    fun showBeforeThePreloadFinishedGivesTheForcedBanner() {
        val midSize = ad(CrossDKMidSizeView(activity))

        // Calling `show` before the preload finishes forces the banner. The preload still reports
        // "loaded" afterwards.
        midSize.load(recorder)
        midSize.show()
        waitFor("displayed")

        assertBanner(midSize)
        assertTrue("loaded" in calls)
    }

    @Test
    fun preloadExpiresAfterThirtyMinutes() {
        val midSize = ad(CrossDKMidSizeView(activity))
        midSize.load(recorder)
        waitFor("loaded")

        // After 29 minutes there is no expiry yet. Two more minutes, 31 in all, give exactly one
        // "expired".
        idleFor(29 * 60 * 1000L)
        assertFalse("expired" in calls)
        idleFor(2 * 60 * 1000L)
        assertEquals(1, calls.count { it == "expired" })

        // Showing an expired preload reports "expired" again and displays nothing.
        midSize.show()
        assertEquals(2, calls.count { it == "expired" })
        assertFalse(midSize.isShowing())

        // A new preload after expiry shows, and one made after a show expires in its turn.
        midSize.load(recorder)
        // A fresh load after expiry can be shown. The load made after that show is the one that
        // expires 31 minutes later, giving the third "expired".
        waitUntil { calls.count { it == "loaded" } == 2 }
        midSize.show()
        assertTrue(midSize.isShowing())
        midSize.load(recorder)
        waitUntil { calls.count { it == "loaded" } == 3 }
        idleFor(31 * 60 * 1000L)
        assertEquals(3, calls.count { it == "expired" })
    }
}

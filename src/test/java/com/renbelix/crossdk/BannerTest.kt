package com.renbelix.crossdk

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.renbelix.crossdk.stubs.AdServerStandIn
import com.renbelix.crossdk.views.CrossDKView
import com.renbelix.crossdk.views.position.CrossDKPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class BannerTest : CrossDKTestBase() {

    /**
     * The default builds a fresh banner; attach makes it the activity's content before the
     * recorder is set as its content callback.
     */
    private fun banner(view: CrossDKView = CrossDKView(activity)) = attach(view).apply {
        setCrossDKContentCallback(recorder)
    }

    /**
     * True once the logo holds a decoded bitmap, which marks the banner as filled.
     */
    private fun CrossDKView.logoLoaded() =
        findViewById<ImageView>(R.id.iv_av_x_promo_app)?.drawable is BitmapDrawable

    /** Sets the SDK up, shows a banner and waits for its logo. */
    private fun shownBanner(): CrossDKView {
        setup()
        return banner().apply {
            show()
            waitUntil { logoLoaded() }
        }
    }

    /**
     * Looked up anew on each call, so it reflects the current layout.
     */
    private fun closeButton(banner: CrossDKView) = banner.findViewById<View>(R.id.iv_av_x_promo_close_ad)

    @Test
    fun showFetchesFillsAndReportsTheBanner() {
        setup()
        val banner = banner()

        banner.show()
        // Both tracking events must have arrived before the assertions read them.
        waitUntil { banner.logoLoaded() && trackedEvents().size == 2 }

        assertTrue(banner.isShowing())
        assertEquals("Puzzle Quest", banner.findViewById<TextView>(R.id.tv_av_x_promo_app_title).text)
        assertEquals("Match tiles and clear the board",
            banner.findViewById<TextView>(R.id.tv_av_x_promo_app_description).text)
        // drop(1) removes the "initSuccess" that setup recorded; for example, [initSuccess,
        // displayed] leaves [displayed].
        assertEquals(listOf("displayed"), calls.drop(1))
        // Compared as sets, since the two tracking requests may arrive in either order.
        assertEquals(setOf("show", "impression"), trackedEvents().toSet())
    }

    @Test
    fun loadThenShowDisplaysTheLoadedBanner() {
        setup()
        val banner = banner()

        // The recorder doubles as the load callback, so "loaded" lands in calls.
        banner.load(recorder)
        waitFor("loaded")
        // A loaded banner stays hidden until show is called.
        assertFalse(banner.isShowing())
        banner.show()
        waitUntil { trackedEvents().size == 2 }

        assertTrue(banner.isShowing())
        assertEquals(listOf("loaded", "displayed"), calls.drop(1))
    }

    @Test
    fun tapsOpenTheStorePageAndReportTheClickOnce() {
        val banner = shownBanner()

        val getApp = banner.findViewById<View>(R.id.btn_av_x_promo_get_app)
        // Four taps in all, three on the get-app button and one on the title; every tap counts as
        // a click, but the click is tracked once.
        repeat(3) { touch(banner, getApp) }
        touch(banner, banner.findViewById(R.id.tv_av_x_promo_app_title))
        // Gives the tracking request time to reach the server before waiting on it.
        Thread.sleep(300)
        waitUntil { "click" in trackedEvents() }

        assertEquals(4, calls.count { it == "clicked" })
        // The tap started a view intent for the store page of the recommended app.
        val store = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=$RECOMMENDED_APP", store.dataString)
        assertEquals(1, trackedEvents().count { it == "click" })
    }

    @Test
    fun closeButtonAndLeftSwipeDismissTheBanner() {
        setup()
        val banner = banner()
        // Both ways of dismissing are tried in turn on the same banner, which is shown again at
        // the start of each round.
        for (dismiss in listOf<() -> Unit>(
            { closeButton(banner).performClick() },
            { touch(banner, banner.findViewById(R.id.ll_av_x_promo_container), toX = 1f) },
        )) {
            // Cleared each round, so the list comparison below sees only this round's callbacks.
            calls.clear()
            banner.show()
            waitUntil { "displayed" in calls && banner.logoLoaded() }
            assertEquals(View.VISIBLE, closeButton(banner).visibility)

            dismiss()
            // Advances the looper clock so the dismissal can finish before the checks.
            idleFor(1000)

            assertFalse(banner.isShowing())
            assertEquals(listOf("displayed", "closed"), calls)
        }
        // One dismiss event per round, two in total.
        waitUntil { trackedEvents().count { it == "dismiss" } == 2 }
    }

    @Test
    fun cancelledDragPutsTheBannerBackAndTheNextTapClicks() {
        val banner = shownBanner()
        val container = banner.findViewById<View>(R.id.ll_av_x_promo_container)
        val swipeable = container.parent as View
        // The swipeable parent's position before the drag.
        val centre = swipeable.x

        // Drags the container by less than half its width and then cancels instead of lifting.
        touch(banner, container, toX = container.width / 2f - 25f, cancel = true)
        idleFor(1000)
        // After the cancel the parent is back at its starting x.
        assertEquals(centre, swipeable.x)
        // The next tap after the cancelled drag still counts as a click.
        touch(banner, banner.findViewById(R.id.btn_av_x_promo_get_app))

        assertTrue(banner.isShowing())
        assertEquals(listOf("displayed", "clicked"), calls.drop(1))
    }

    @Test
    fun positionSetsTheBottomMargin() {
        val banner = banner()
        // Reads the layout params on each call, so it sees the margin set by the latest
        // setPosition.
        val margin = { (banner.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin }

        banner.setPosition(CrossDKPosition.BOTTOM_RAISED)
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.av_x_promo_v_bottom_raised_margin), margin())
        banner.setPosition(CrossDKPosition.BOTTOM)
        assertEquals(activity.resources.getDimensionPixelSize(R.dimen.av_x_promo_large_margin), margin())
    }

    @Test
    fun showCloseButtonFalseKeepsTheCloseButtonHidden() {
        setup()
        // The attribute is set to false through an attribute set passed to the constructor.
        val attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.show_close_button, "false").build()
        val banner = banner(CrossDKView(activity, attributes))

        banner.show()
        waitUntil { banner.logoLoaded() }

        assertTrue(banner.isShowing())
        assertEquals(View.GONE, closeButton(banner).visibility)
    }

    @Test
    fun noRecommendationLeavesTheBannerHidden() {
        // The server is restarted with only the first catalogue app.
        startServer(AdServerStandIn.CATALOGUE.take(1))
        setup()
        val banner = banner()

        banner.show()
        waitFor("noRecommendation")

        assertFalse(banner.isShowing())
    }

    @Test
    fun logoThatCantBeFetchedGivesShowContentError() {
        // Every catalogue app is marked with logo false.
        startServer(AdServerStandIn.CATALOGUE.map { it.copy(logo = false) })
        setup()
        val banner = banner()

        banner.show()
        waitFor("showContentError")

        assertFalse(banner.isShowing())
    }
}

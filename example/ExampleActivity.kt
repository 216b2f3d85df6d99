/*
 * Hosts three CrossDK ads in one vertical layout and drives them through the SDK. onCreate builds
 * the views, gives each one a logging content callback and starts setup, and the setup listener
 * calls showAds once init succeeds. The banner and the interstitial are shown directly, while the
 * mid-size view is loaded first and shown from its load callback. Each callback writes a line
 * through log, so the log under the tag Example traces the whole sequence.
 */
package com.renbelix.crossdk.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.LinearLayout
import com.renbelix.crossdk.CrossDKConfig
import com.renbelix.crossdk.network.OnInitCrossDKListener
import com.renbelix.crossdk.views.CrossDKInterstitialView
import com.renbelix.crossdk.views.CrossDKMidSizeView
import com.renbelix.crossdk.views.CrossDKView
import com.renbelix.crossdk.views.listener.CrossDKContentCallback
import com.renbelix.crossdk.views.listener.CrossDKLoadCallback
import com.renbelix.crossdk.views.listener.CrossDKRewardedCallback

/**
 * An app's screen that sets CrossDK up and shows a banner, a mid-size video and a rewarded
 * interstitial, logging every callback under the tag "Example".
 */
class ExampleActivity : Activity() {

    /**
     * Set in onCreate before setup starts, so showAds and anything reading these fields from
     * outside, such as ExampleRun, find them initialised.
     */
    lateinit var banner: CrossDKView
    lateinit var midSize: CrossDKMidSizeView
    lateinit var interstitial: CrossDKInterstitialView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before any view or setup call, so the SDK's earliest log lines are already verbose.
        CrossDKConfig.Setting.logLevel = CrossDKConfig.LOG.VERBOSE

        // Each view gets its own callback object; the name passed in becomes the prefix of every
        // line it logs, for example "banner: onRecommendationDisplayed".
        banner = CrossDKView(this).apply { setCrossDKContentCallback(contentCallback("banner")) }
        midSize = CrossDKMidSizeView(this).apply { setCrossDKContentCallback(contentCallback("mid-size")) }
        interstitial = CrossDKInterstitialView(this).apply {
            setCrossDKContentCallback(contentCallback("interstitial"))
            // With the rewarded flag true, this callback logs when the SDK reports that the user
            // earned the reward.
            setRewarded(true, object : CrossDKRewardedCallback {
                override fun onUserRewarded() = log("interstitial: onUserRewarded")
            })
        }
        // The views are attached before setup starts, so they are already in the layout when
        // showAds shows them.
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(banner)
            addView(midSize)
            addView(interstitial)
        })

        // showAds runs only from onInitSuccess, so if init fails no ad is asked for and the
        // failure message is just logged.
        CrossDKConfig.Builder(API_KEY, APP_ID).setup(this, object : OnInitCrossDKListener {
            override fun onInitSuccess() {
                log("onInitSuccess")
                showAds()
            }

            override fun onInitFailure(exception: Exception) = log("onInitFailure: ${exception.message}")
        })
    }

    private fun showAds() {
        // show is called without a prior load, and the view fetches its recommendation by itself.
        banner.show()
        // The mid-size view is shown only from onRecommendationLoaded; a load failure or an
        // expired recommendation is logged and nothing is shown.
        midSize.load(object : CrossDKLoadCallback {
            override fun onRecommendationLoaded() {
                log("mid-size: onRecommendationLoaded")
                midSize.show()
            }

            override fun onRecommendationLoadFailure() = log("mid-size: onRecommendationLoadFailure")

            override fun onRecommendationExpired() = log("mid-size: onRecommendationExpired")
        })
        interstitial.show()
    }

    /**
     * Builds a new object on each call, with all seven content events logged under the given name.
     */
    private fun contentCallback(name: String) = object : CrossDKContentCallback {
        override fun onRecommendationDisplayed() = log("$name: onRecommendationDisplayed")
        override fun onRecommendationClicked() = log("$name: onRecommendationClicked")
        override fun onRecommendationClosed() = log("$name: onRecommendationClosed")
        override fun onUnsupportedApiVersion() = log("$name: onUnsupportedApiVersion")
        override fun onConfigurationError() = log("$name: onConfigurationError")
        override fun onNoRecommendation() = log("$name: onNoRecommendation")
        override fun onShowContentError() = log("$name: onShowContentError")
    }

    private fun log(message: String) {
        Log.i("Example", message)
    }

    companion object {
        const val API_KEY = "demo-api-key"
        const val APP_ID = "com.example.host"
    }
}

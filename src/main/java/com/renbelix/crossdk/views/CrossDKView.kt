/*
 * Native portrait banner that can be preloaded or shown directly. load stores a callback, marks a
 * preload and requests a NATIVE creative; show then either reveals the banner that was already
 * requested or makes the request itself. The controller answers through BannerViewCallback, and
 * isPreloadRequested decides whether a success reports to the load callback or is displayed at
 * once. A failure clears the preload flag, notifies both callbacks and hides the parent view.
 */
package com.renbelix.crossdk.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.renbelix.crossdk.R
import com.renbelix.crossdk.controller.CrossDKController
import com.renbelix.crossdk.models.CreativeOrientation
import com.renbelix.crossdk.models.CreativeType
import com.renbelix.crossdk.models.TrackingLinks
import com.renbelix.crossdk.utils.inflateLayout
import com.renbelix.crossdk.views.base.SwipeableView
import com.renbelix.crossdk.views.iviews.BannerViewCallback
import com.renbelix.crossdk.views.listener.CrossDKLoadCallback

class CrossDKView : SwipeableView, BannerViewCallback {

    private var loadCallback: CrossDKLoadCallback? = null

    private var isPreloadRequested = false

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) :
            super(context, attributeSet, defStyle)


    fun load(crossDKLoadCallback: CrossDKLoadCallback?) {
        loadCallback = crossDKLoadCallback
        isPreloadRequested = true
        CrossDKController.getRecommendation(CreativeType.NATIVE, CreativeOrientation.PORTRAIT, this)
    }

    fun show() {
        // After load, show reveals the parent even if the request has not succeeded yet. After a
        // load failure the flag is false, so show requests again and the next success is displayed
        // directly.
        if (isPreloadRequested) {
            showParentView()
        } else {
            CrossDKController.getRecommendation(CreativeType.NATIVE, CreativeOrientation.PORTRAIT, this)
        }
    }

    override fun inflateSpecificLayout() {
        inflateLayout(context, this, R.layout.view_crossdk)
        initBannerSubViews()
        setupAttributes(R.styleable.CrossDKView, R.styleable.CrossDKView_show_close_button)
        setSwipeToDismiss(clickableView.parent as View, clickableView)
    }

    override fun onSdkRecommendationSuccess(rAppId: String, name: String, description: String, logoUrl: String, links: TrackingLinks) {
        // The layout is inflated again on every success, so the subviews are rebound before
        // setupBanner fills them.
        inflateSpecificLayout()
        isRecommendationAvailable = true
        currentTrackingLinks = links
        setupBanner(rAppId, name, description, logoUrl, true)
        if (isPreloadRequested) {
            loadCallback?.onRecommendationLoaded()
        } else {
            showParentView()
        }
    }

    override fun onSdkRecommendationFailure() {
        isRecommendationAvailable = false
        isPreloadRequested = false
        contentCallback?.onNoRecommendation()
        loadCallback?.onRecommendationLoadFailure()
        hideParentView()
    }

}

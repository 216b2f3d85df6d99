package com.renbelix.crossdk.controller

import android.content.Context
import com.renbelix.crossdk.models.CreativeOrientation
import com.renbelix.crossdk.models.CreativeType
import com.renbelix.crossdk.network.OnInitCrossDKListener
import com.renbelix.crossdk.views.iviews.BannerViewCallback
import com.renbelix.crossdk.views.iviews.SdkInitViewCallback
import com.renbelix.crossdk.views.iviews.ViewCallback

/**
 * Both getRecommendation overloads do nothing, with no callback, while no advertising ID is held,
 * so callers should wait for the init result first.
 */
interface ICrossDKController {

    /**
     * Configure the CrossDKController by providing CrossDK parameters.
     *
     * @param context The context of the app
     * @param apiKey API key provided by CrossDK for identification
     * @param appId App id provided by CrossDK for identification
     * @param userId User id specific for every user publisher has, can be null
     * @param deviceId Android device id, can be null
     * @param listener listener for initialization results
     */
    fun initializeSdk(
        context: Context,
        apiKey: String?,
        appId: String?,
        userId: String?,
        deviceId: String?,
        listener: OnInitCrossDKListener
    )

    /**
     * Finds the best proprietary app to recommend and delivers all of the essential data for it (like banner image, the icon and the text)
     * Provides the result via listener.
     *
     * @param creativeType type of the creative to request
     * @param currentOrientation current orientation of the creative
     * @param listener listener for recommendation results
     */
    fun getRecommendation(
        creativeType: CreativeType,
        currentOrientation: CreativeOrientation,
        listener: BannerViewCallback
    )

    /**
     * Finds the best proprietary app to recommend and delivers all of the essential data for it (like banner image, the icon and the text)
     * Provides the result via listener.
     *
     * @param creativeType type of the creative to request
     * @param currentOrientation current orientation of the creative
     * @param listener listener for recommendation results
     */
    fun getRecommendation(
        creativeType: CreativeType,
        currentOrientation: CreativeOrientation,
        listener: ViewCallback
    )

    /**
     * Sets the listener for SDK status callbacks.
     *
     * @param listener listener for initialization results
     */
    fun setSdkInitListener(listener: SdkInitViewCallback?)

    /**
     * Report about user interaction with CrossDK ad (will use special links provided with recommendation request)
     *
     * @param link impression, click, dismiss etc
     */
    fun onAdEvent(link: String?)
}

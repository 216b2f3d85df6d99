package com.renbelix.crossdk.controller

import android.content.Context
import com.renbelix.crossdk.exception.NetworkException
import com.renbelix.crossdk.models.CreativeOrientation
import com.renbelix.crossdk.models.CreativeType
import com.renbelix.crossdk.models.RecommendationModel
import com.renbelix.crossdk.models.TrackingLinks
import com.renbelix.crossdk.network.OnInitCrossDKListener
import com.renbelix.crossdk.network.Response
import com.renbelix.crossdk.network.api.CrossDKApi
import com.renbelix.crossdk.network.api.InitSdkApiCallback
import com.renbelix.crossdk.network.api.RecommendationApiCallback
import com.renbelix.crossdk.network.api.TrackingCallback
import com.renbelix.crossdk.utils.getAndroidVersion
import com.renbelix.crossdk.utils.getCountry
import com.renbelix.crossdk.utils.getCrossDKVersion
import com.renbelix.crossdk.utils.getDeviceModel
import com.renbelix.crossdk.utils.getLanguageCode
import com.renbelix.crossdk.utils.advertising.AdvertisingIdClient
import com.renbelix.crossdk.utils.advertising.AdvertisingIdClient.AdInfo
import com.renbelix.crossdk.utils.log.DebugLogger
import com.renbelix.crossdk.utils.log.LogMessage
import com.renbelix.crossdk.utils.log.UserLogger
import com.renbelix.crossdk.views.iviews.BannerViewCallback
import com.renbelix.crossdk.views.iviews.SdkInitViewCallback
import com.renbelix.crossdk.views.iviews.ViewCallback
import java.lang.ref.WeakReference
import org.json.JSONException
import org.json.JSONObject

/**
 * Controller is a singleton responsible for all requests to CrossDK API
 *
 */
internal object CrossDKController : ICrossDKController {

    /** Reference for SDK client */
    private var sdkInitViewListener: SdkInitViewCallback? = null

    /** Variable to hold CrossDK API requests logic. CrossDKApi private use only */
    private val api: CrossDKApi = CrossDKApi()

    /** Holder for current device advertising ID and limited tracking status. */
    @Volatile
    private var currentAdInfo: AdInfo? = null

    /** Holder for current apiKey */
    private var currentApiKey: String? = null

    /** Holder for current userId */
    private var currentUserId: String? = null

    /** Holder for current appId */
    private var currentAppId: String? = null

    /** Holder for current SDK init status */
    private var isSDKInitialized = false

    /** Holder for current context */
    private var currentContext: WeakReference<Context>? = null

    /**
     * Sets SDK init state on a success
     */
    internal fun onInitSdkSuccess() {
        isSDKInitialized = true
        reportSdkInitState()
    }

    /**
     * Sets SDK init state on a failure
     */
    internal fun onInitSdkFailure() {
        isSDKInitialized = false
        reportSdkInitState()
    }

    /**
     * Reports on SDK status: successful initialized or failure
     */
    @Synchronized
    private fun reportSdkInitState() {
        // Read once into a local so the null check and the tracking flag come from the same
        // object.
        val info = currentAdInfo
        // Success needs all three: a successful init response, a known ad info and ad tracking not
        // limited. Otherwise failure is reported, including when init has not finished yet.
        if (isSDKInitialized && info != null && !info.isLimitAdTrackingEnabled) {
            sdkInitViewListener?.onSdkInitSuccess()
        } else {
            sdkInitViewListener?.onSdkInitFailure()
        }
    }

    /** Reads a value as text; throws JSONException when the key is missing */
    private fun JSONObject.getAsString(key: String) = get(key).toString()

    /**
     *
     * Method responsible to extract important for banner display data from JSON object
     *
     * @param response response from server
     * @param listener receives the banner data or the failure
     */
    internal fun extractBannerInfo(
        response: Response,
        listener: BannerViewCallback
    ) {
        // Only JSONException is caught, so a response that fails in another way will not reach
        // onSdkRecommendationFailure.
        try {
            val bannerInfo = parseInfo(response, false)
            listener.onSdkRecommendationSuccess(
                bannerInfo.appId,
                bannerInfo.appName, bannerInfo.appDescription,
                bannerInfo.logoUrl,
                bannerInfo.tracking
            )
        } catch (ex: JSONException) {
            DebugLogger.e(ex)
            listener.onSdkRecommendationFailure()
        }
    }

    /**
     *
     * Method responsible to extract important for video advertising data from JSON object
     *
     * @param response response from server
     * @param listener receives the ad data or the failure
     */
    internal fun extractInfo(
        response: Response,
        listener: ViewCallback
    ) {
        try {
            val videoInfo = parseInfo(response, true)
            // Missing video fields come through toString() as the text "null", so that string
            // counts as no video, the same as null or empty.
            if (videoInfo.videoUrl.isNullOrEmpty() || videoInfo.videoUrl == "null") {
                // No usable video: the overload without a video URL is called, and the view falls
                // back to showing the static creative.
                listener.onSdkRecommendationSuccess(
                    videoInfo.appId,
                    videoInfo.appName, videoInfo.appDescription,
                    videoInfo.logoUrl,
                    videoInfo.tracking
                )
            } else {
                listener.onSdkRecommendationSuccess(
                    videoInfo.appId,
                    videoInfo.appName, videoInfo.appDescription,
                    videoInfo.logoUrl,
                    videoInfo.videoUrl,
                    videoInfo.tracking
                )
            }
        } catch (ex: JSONException) {
            DebugLogger.e(ex)
            listener.onSdkRecommendationFailure()
        }
    }

    /**
     * Parses video info from response and returns RecommendationModel
     *
     * @param response API response
     * @param parseVideo specifies whether to parse video data
     *
     * @return RecommendationModel
     */
    private fun parseInfo(response: Response, parseVideo: Boolean): RecommendationModel {
        // Missing recommended_app_id or any of the four tracking URLs throws JSONException, and
        // the caller turns that into a recommendation failure.
        val jsonObject = response.asJSONObject()
        val appId = jsonObject.getAsString("recommended_app_id")
        val appDetails = jsonObject["app_details"] as? JSONObject
        // A missing app_details or field does not throw here. toString() on null gives "null", so
        // the name, description and logo may hold that text.
        val appName = (appDetails?.get("name")).toString()
        val appDescription = (appDetails?.get("description")).toString()
        val appLogoUrl = (appDetails?.get("logo_url")).toString()
        val trackingLinks = TrackingLinks(
            impressionLink = jsonObject.getAsString("impression_tracking_url"),
            dismissLink = jsonObject.getAsString("dismiss_tracking_url"),
            clickLink = jsonObject.getAsString("click_tracking_url"),
            showLink = jsonObject.getAsString("show_tracking_url")
        )

        if (parseVideo) {
            // A failure in the video block is logged and only drops the video. The result below is
            // still returned, without a video URL.
            try {
                val video = jsonObject["video"] as? JSONObject
                val videoUrl = (video?.get("video_url")).toString()
                val playingCompletionUrl = (video?.get("playing_completion_tracking_url")).toString()
                return RecommendationModel(
                    appId, appName, appDescription, appLogoUrl, videoUrl,
                    trackingLinks.copy(videoCompletionLink = playingCompletionUrl)
                )
            } catch (ex: JSONException) {
                DebugLogger.e(ex)
            }
        }
        return RecommendationModel(appId, appName, appDescription, appLogoUrl, null, trackingLinks)
    }

    /**
     * Initializes CrossDK
     *
     * @param advertisingInfo device id retrieved using
     * Google Play Services "AdvertisingIdClient.Info.getId" method
     * @param callback listener for initialization results
     */
    private fun initWithAdInfo(
        advertisingInfo: AdInfo,
        callback: OnInitCrossDKListener
    ) {
        // A null ID fails the same way as limited tracking, with a message about limited tracking.
        if (!advertisingInfo.isLimitAdTrackingEnabled && advertisingInfo.id != null) {
            api.initCrossDK(
                currentApiKey,
                currentAppId,
                currentUserId,
                advertisingInfo.id,
                object : InitSdkApiCallback {
                    override fun onSdkInitFailure(exception: NetworkException) {
                        onInitSdkFailure()
                        callback.onInitFailure(exception)
                    }

                    override fun onSdkInitResponse(response: Response?) {
                        // A null response or an unsuccessful status both count as failure. For a
                        // null response the exception message is null.
                        if (response?.isSuccessful == true) {
                            UserLogger.v(LogMessage.LOG_SDK_INIT_SUCCESS)
                            onInitSdkSuccess()
                            callback.onInitSuccess()
                        } else {
                            onInitSdkFailure()
                            callback.onInitFailure(NetworkException(response?.asString()))
                        }
                    }
                }
            )
        } else {
            UserLogger.e(
                LogMessage.LOG_LIMITED_TRACKING_ENABLED
            )
            onInitSdkFailure()
            callback.onInitFailure(Exception("Limited tracking enabled"))
        }
    }

    /**
     * Sets Advertising ID of a current device
     *
     * @param advertisingInfo device id retrieved using
     * Google Play Services "AdvertisingIdClient.Info.getId" method
     */
    @Synchronized
    private fun setCurrentAdInfo(advertisingInfo: AdInfo) {
        // Set at once, so the init result and an ad requested right after setup both see it.
        currentAdInfo = advertisingInfo
    }

    /** Tracking API related listener*/
    private fun getTrackingCallback(): TrackingCallback {
        return object : TrackingCallback {
            override fun onTrackingSuccess() {
                DebugLogger.v("Tracking response: Success")
            }

            override fun onTrackingError(exception: NetworkException?) {
                DebugLogger.v("Tracking response: Error ${exception?.message}")
            }
        }
    }

    override fun initializeSdk(
        context: Context,
        apiKey: String?,
        appId: String?,
        userId: String?,
        deviceId: String?,
        listener: OnInitCrossDKListener
    ) {
        // Held weakly so an Activity context passed here can still be collected. Later locale
        // lookups then get null.
        currentContext = WeakReference(context)
        currentApiKey = apiKey
        currentAppId = appId
        currentUserId = userId

        UserLogger.v(LogMessage.LOG_INITIALIZING)
        UserLogger.v(LogMessage.LOG_SDK_VERSION + getCrossDKVersion())

        // The advertising ID lookup is blocking, so it runs on a new background thread. The
        // listener may then be called from that thread; network results come on the main looper.
        if (deviceId.isNullOrEmpty()) {
            // To collect device Id, there will be used advertising identifier of Google.
            Thread {
                try {
                    val advertisingInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    UserLogger.v(LogMessage.LOG_DEVICE_ID + advertisingInfo.id)
                    UserLogger.v(LogMessage.LOG_TESTING_MODE_DISABLED)
                    setCurrentAdInfo(advertisingInfo)
                    initWithAdInfo(advertisingInfo, listener)
                } catch (ex: Exception) {
                    UserLogger.v(LogMessage.LOG_DEVICE_ID_INIT_FAILURE)
                    onInitSdkFailure()
                    listener.onInitFailure(Exception("Failed to get device Id"))
                    DebugLogger.e(ex)
                }
            }.start()
        } else {
            // Will be used in case if we are in testing mode and device id was provided by Builder
            UserLogger.v(LogMessage.LOG_DEVICE_ID + deviceId)
            UserLogger.v(LogMessage.LOG_TESTING_MODE_ENABLED)
            // A provided test device ID is always treated as tracking allowed, so limited tracking
            // never blocks testing mode.
            val info = AdInfo(deviceId, false)
            setCurrentAdInfo(info)
            initWithAdInfo(info, listener)
        }
    }

    override fun getRecommendation(
        creativeType: CreativeType,
        currentOrientation: CreativeOrientation,
        listener: BannerViewCallback
    ) {
        UserLogger.v(LogMessage.LOG_GET_BANNER)
        val language = getLanguageCode(currentContext?.get())
        val country = getCountry(currentContext?.get())

        // With no advertising ID yet, the request is skipped without notifying the listener.
        currentAdInfo?.id?.let { adId ->
            api.getRecommendation(
                currentApiKey,
                currentAppId,
                adId,
                creativeType,
                currentOrientation,
                getAndroidVersion(),
                getDeviceModel(),
                language,
                country,
                getCrossDKVersion(),
                object : RecommendationApiCallback {
                    override fun onRecommendationFailure(exception: NetworkException) {
                        listener.onSdkRecommendationFailure()
                    }

                    override fun onRecommendationResponse(response: Response?) {
                        if (response?.isSuccessful == true) {
                            UserLogger.v(LogMessage.LOG_GET_BANNER_SUCCESS)
                            extractBannerInfo(response, listener)
                        } else {
                            listener.onSdkRecommendationFailure()
                        }
                    }
                }
            )
        }
    }

    override fun getRecommendation(
        creativeType: CreativeType,
        currentOrientation: CreativeOrientation,
        listener: ViewCallback
    ) {
        when (creativeType) {
            CreativeType.MID_SIZE -> UserLogger.v(LogMessage.LOG_GET_MID_SIZE_RECOMMENDATION)
            else -> UserLogger.v(LogMessage.LOG_GET_INTERSTITIAL_RECOMMENDATION)
        }
        val language = getLanguageCode(currentContext?.get())
        val country = getCountry(currentContext?.get())

        // Same rule as the banner overload: no ad ID means no request and no callback.
        currentAdInfo?.id?.let { adId ->
            api.getRecommendation(
                currentApiKey,
                currentAppId,
                adId,
                creativeType,
                currentOrientation,
                getAndroidVersion(),
                getDeviceModel(),
                language,
                country,
                getCrossDKVersion(),
                object : RecommendationApiCallback {
                    override fun onRecommendationResponse(response: Response?) {
                        if (response?.isSuccessful == true) {
                            when (creativeType) {
                                CreativeType.MID_SIZE -> {
                                    UserLogger.v(LogMessage.LOG_GET_MS_RECOMMENDATION_SUCCESS)
                                }
                                else -> {
                                    UserLogger.v(LogMessage.LOG_GET_INTER_RECOMMENDATION_SUCCESS)
                                }
                            }
                            extractInfo(response, listener)
                        } else {
                            listener.onSdkRecommendationFailure()
                        }
                    }

                    override fun onRecommendationFailure(exception: NetworkException) {
                        listener.onSdkRecommendationFailure()
                    }
                }
            )
        }
    }

    /**
     * Reports the current state at once, so a listener set after init finishes still gets a
     * result. A listener set before init finishes gets failure first, then the real result.
     */
    override fun setSdkInitListener(listener: SdkInitViewCallback?) {
        sdkInitViewListener = listener
        reportSdkInitState()
    }

    /**
     * A null link is ignored. Tracking results are only written to the debug log and never reach
     * the caller.
     */
    override fun onAdEvent(link: String?) {
        link?.let {
            api.reportTracking(currentApiKey, it, getTrackingCallback())
        }
    }
}

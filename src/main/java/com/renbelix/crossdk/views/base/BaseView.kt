/*
 * An abstract vertical container docked to the bottom shows one app recommendation, with its
 * title, description and image, and sends the user to that app's store page when clicked.
 * Subclasses inflate their own layout, then bind child views by id through the setter methods.
 * Those bindings must come before the text and image setters, because the fields are lateinit. The
 * view starts hidden, showParentView reveals it only while isRecommendationAvailable is true, and
 * dismissView hides it and then calls destroy. Show, impression, click and dismiss events send the
 * matching tracking link to CrossDKController, and the view stays the SDK init listener until
 * destroy clears it.
 */
package com.renbelix.crossdk.views.base

import android.animation.Animator
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.renbelix.crossdk.R
import com.renbelix.crossdk.controller.CrossDKController
import com.renbelix.crossdk.models.TrackingLinks
import com.renbelix.crossdk.utils.hideKeyboard
import com.renbelix.crossdk.utils.log.DebugLogger
import com.renbelix.crossdk.utils.log.LogMessage
import com.renbelix.crossdk.utils.log.UserLogger
import com.renbelix.crossdk.utils.time.XPCountDownTimer
import com.renbelix.crossdk.utils.use
import com.renbelix.crossdk.views.iviews.SdkInitViewCallback
import com.renbelix.crossdk.views.listener.CrossDKContentCallback
import com.renbelix.crossdk.views.subviews.XPButton
import com.renbelix.crossdk.views.subviews.XPRoundedImageView

/**
 * As the SdkInitViewCallback, a failed SDK init hides the view and reports a configuration error
 * to the content callback.
 */
abstract class BaseView : LinearLayout, SdkInitViewCallback {

    lateinit var closeBtn: View
    lateinit var clickableView: ViewGroup
    /**
     * Starts at 0, the value of View.VISIBLE; setupAttributes changes it to View.GONE when the
     * close-button attribute is false.
     */
    var closeBtnVisibility: Int = 0

    /**
     * Gates showParentView: while false, nothing is shown; destroy sets it back to false.
     */
    var isRecommendationAvailable = false

    var countDownTimer: XPCountDownTimer? = null
    /**
     * onViewClick replaces this with a copy once the click link is sent, so isClicked stays true
     * for the rest of this recommendation.
     */
    var currentTrackingLinks: TrackingLinks? = null
    var contentCallback: CrossDKContentCallback? = null

    private lateinit var appTitleTv: TextView
    private lateinit var appDescriptionTv: TextView
    private lateinit var appImageIv: XPRoundedImageView
    private lateinit var storeImageIv: ImageView
    private lateinit var getAppBtn: XPButton
    /**
     * Appended to the store URL in onViewClick; it stays empty until setRecommendedAppId is
     * called.
     */
    private var recommendedAppId = ""
    private var attributeSet: AttributeSet? = null

    constructor(context: Context) : super(context) {
        setupContainerAttributes()
        init(null)
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        setupContainerAttributes()
        init(attributeSet)
    }

    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(
        context,
        attributeSet,
        defStyle
    ) {
        setupContainerAttributes()
        init(attributeSet)
    }

    private fun init(attrs: AttributeSet?) {
        // Kept so that setupAttributes can read the styled attributes after the subclass has
        // inflated its layout.
        attributeSet = attrs
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            contentCallback?.onUnsupportedApiVersion()
        }
        CrossDKController.setSdkInitListener(this)
        // The view starts GONE and takes no space until showParentView finds a recommendation.
        hideParentView()
    }

    fun showParentView() {
        // The show link is sent on every call, even when nothing becomes visible; the impression
        // link and the displayed callback follow only when the view actually appears.
        CrossDKController.onAdEvent(currentTrackingLinks?.showLink)
        // The isShowing check stops a second impression from being counted for a view that is
        // already visible.
        if (isRecommendationAvailable && !isShowing()) {
            hideKeyboard(context)
            visibility = View.VISIBLE
            CrossDKController.onAdEvent(currentTrackingLinks?.impressionLink)
            contentCallback?.onRecommendationDisplayed()
            UserLogger.v(LogMessage.LOG_RECOMMENDATION_DISPLAYED)
        }
    }

    open fun destroy() {
        isRecommendationAvailable = false
        // Clearing the listener stops SDK init results from reaching a dismissed view.
        CrossDKController.setSdkInitListener(null)
    }

    fun isShowing() = visibility == View.VISIBLE

    /**
     * Hides the view, reports the dismissal and releases the SDK init listener.
     */
    open fun dismissView(isAnimated: Boolean) {
        // When animated, the view stays VISIBLE until the slide ends, but the callback, dismiss
        // link and destroy below all run at once in both cases.
        if (isAnimated) {
            animateViewOut()
        } else {
            hideParentView()
        }
        contentCallback?.onRecommendationClosed()
        CrossDKController.onAdEvent(currentTrackingLinks?.dismissLink)
        UserLogger.v(LogMessage.LOG_RECOMMENDATION_CLOSED)
        destroy()
    }

    private fun animateViewOut() {
        // Slides the view 1000 pixels down; only onAnimationEnd acts, hiding the view, while the
        // other callbacks just log.
        animate().translationY(TRANSLATION_THRESHOLD).setListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                DebugLogger.v("onAnimationStart")
            }

            override fun onAnimationEnd(animation: Animator) {
                hideParentView()
            }

            override fun onAnimationCancel(animation: Animator) {
                DebugLogger.v("onAnimationCancel")
            }

            override fun onAnimationRepeat(animation: Animator) {
                DebugLogger.v("onAnimationRepeat")
            }
        })
    }

    fun getAttributesSet(): AttributeSet? = attributeSet

    abstract fun inflateSpecificLayout()

    /**
     * Runs before init in every constructor, so the container is vertical and bottom-aligned
     * before it hides itself.
     */
    private fun setupContainerAttributes() {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.BOTTOM
        elevation = resources.getDimension(R.dimen.av_x_promo_default_elevation)
        background = context.getDrawable(R.drawable.av_x_promo_background_transparent)
    }

    fun setRecommendedAppId(rAppId: String) {
        recommendedAppId = rAppId
    }

    fun setCrossDKContentCallback(crossDKContentCallback: CrossDKContentCallback) {
        contentCallback = crossDKContentCallback
    }

    fun setCloseButtonVisibility(visibility: Int) {
        closeBtnVisibility = visibility
    }

    /**
     * Each binding setter looks up a child by id, so the subclass layout must be inflated first; a
     * text or image setter throws if its binding setter was never called.
     */
    fun setAppImageViewIv(viewId: Int) {
        appImageIv = findViewById(viewId)
    }

    fun setStoreImageIv(viewId: Int) {
        storeImageIv = findViewById(viewId)
    }

    fun setAppTitleTv(viewId: Int) {
        appTitleTv = findViewById(viewId)
    }

    fun setAppDescriptionTv(viewId: Int) {
        appDescriptionTv = findViewById(viewId)
    }

    fun setGetAppBtn(viewId: Int) {
        getAppBtn = findViewById(viewId)
    }

    fun setCloseBtn(viewId: Int) {
        closeBtn = findViewById(viewId)
        // A close click always dismisses with the slide-out animation.
        closeBtn.setOnClickListener { dismissView(true) }
    }

    fun setClickableView(viewId: Int, isClickSet: Boolean) {
        clickableView = findViewById(viewId)
        // With isClickSet false, the view is only bound and gets no click handler.
        if (isClickSet) {
            clickableView.setOnClickListener { onViewClick() }
        }
    }

    fun setAppTitleTvText(text: String) {
        appTitleTv.text = text
    }

    fun setAppDescriptionTvText(text: String) {
        appDescriptionTv.text = text
    }

    fun setAppImageIvImage(image: Bitmap) {
        appImageIv.setImageBitmap(image)
    }

    fun setupAttributes(viewId: IntArray, showCloseButtonId: Int) {
        context.obtainStyledAttributes(attributeSet, viewId).use {
            // The attribute defaults to true, so the close button is hidden only when the layout
            // sets it to false explicitly.
            if (!it.getBoolean(showCloseButtonId, true)) {
                setCloseButtonVisibility(View.GONE)
            }
        }
    }

    fun onViewClick() {
        contentCallback?.onRecommendationClicked()

        UserLogger.v(LogMessage.LOG_RECOMMENDATION_CLICKED)

        // The click link is only reported once per recommendation
        if (currentTrackingLinks?.isClicked == false) {
            CrossDKController.onAdEvent(currentTrackingLinks?.clickLink)
            // The copy keeps the other links, so later clicks still notify the callback and open
            // the store but send no click event.
            currentTrackingLinks = currentTrackingLinks?.copy(isClicked = true)
        }
        try {
            val playStoreIntent = Intent(Intent.ACTION_VIEW)
            // For a recommended id of com.example.game, the URI is GOOGLE_PLAY_URL ending in
            // id=com.example.game.
            playStoreIntent.data = Uri.parse(GOOGLE_PLAY_URL + recommendedAppId)
            // Restricting the intent to the vending package makes it throw
            // ActivityNotFoundException when that app is absent, which triggers the fallback
            // below.
            playStoreIntent.setPackage(VENDING_PACKAGE)

            context.startActivity(playStoreIntent)
        } catch (ane: ActivityNotFoundException) {
            // No store app available: open the store page with any handler
            DebugLogger.v(ane)
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY_URL + recommendedAppId)))
        }
    }

    internal fun setRaisedPosition() {
        // If the parent's params are not MarginLayoutParams, the method changes nothing.
        val layoutParams = layoutParams as? ViewGroup.MarginLayoutParams
        layoutParams?.bottomMargin = resources
            .getDimension(R.dimen.av_x_promo_v_bottom_raised_margin)
            .toInt()
    }

    internal fun setNormalPosition() {
        val layoutParams = layoutParams as? ViewGroup.MarginLayoutParams
        // The dimension is truncated to whole pixels, for example 24.7 becomes 24.
        layoutParams?.bottomMargin = resources.getDimension(R.dimen.av_x_promo_large_margin).toInt()
    }

    fun hideParentView() {
        // GONE rather than INVISIBLE, so the hidden view takes no layout space.
        visibility = GONE
    }

    override fun onSdkInitSuccess() {
        DebugLogger.v(LogMessage.LOG_SDK_INIT_SUCCESS)
    }

    override fun onSdkInitFailure() {
        // Hides the view before the content callback hears of the configuration error.
        hideParentView()
        contentCallback?.onConfigurationError()
    }

    private companion object {
        private const val GOOGLE_PLAY_URL = "https://play.google.com/store/apps/details?id="
        private const val VENDING_PACKAGE = "com.android.vending"
        /**
         * Distance in pixels that the dismiss animation moves the view down before hiding it.
         */
        private const val TRANSLATION_THRESHOLD = 1000F
    }
}

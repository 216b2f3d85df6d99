/*
 * Full-screen interstitial ad view built on SharedView. It inflates its layout, binds the shared
 * widgets by id and asks CrossDKController for an INTERSTITIAL creative that matches the device
 * orientation, passing itself as the receiver. Once a loaded recommendation is shown, or an
 * instant video is prepared, it starts the close-button countdown and switches the context to full
 * screen. destroy leaves full screen only when a video was available. The rewarded flag set
 * through setRewarded goes to the countdown setup, holds the close buttons while the video plays
 * and fires the reward callback when playback completes.
 */
package com.renbelix.crossdk.views

import android.content.Context
import android.content.res.Configuration
import android.media.AudioManager
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.renbelix.crossdk.R
import com.renbelix.crossdk.controller.CrossDKController
import com.renbelix.crossdk.models.CreativeType
import com.renbelix.crossdk.utils.activateFullscreen
import com.renbelix.crossdk.utils.disableFullScreen
import com.renbelix.crossdk.utils.getCreativeOrientation
import com.renbelix.crossdk.utils.getSystemOrientation
import com.renbelix.crossdk.utils.inflateLayout
import com.renbelix.crossdk.views.listener.CrossDKRewardedCallback
import com.renbelix.crossdk.views.shared.SharedView

class CrossDKInterstitialView : SharedView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) :
            super(context, attributeSet, defStyle)

    private lateinit var closeBannerBtnIv: ImageView

    private var rewardedListener: CrossDKRewardedCallback? = null
    private var isRewarded = false

    private fun initSubViews() {
        setAppImageViewIv(R.id.iv_av_x_promo_app)
        setStoreImageIv(R.id.iv_av_x_promo_market)
        setAppTitleTv(R.id.tv_av_x_promo_app_title)
        setAppDescriptionTv(R.id.tv_av_x_promo_app_description)
        setGetAppBtn(R.id.btn_av_x_promo_get_app)
        setCloseBtn(R.id.i_v_av_x_promo_close_ad)
        setClickableView(R.id.i_rl_av_x_promo_container, true)
        setVideoPlayer(R.id.i_vp_av_x_promo_video_player)
        setSoundButton(R.id.i_cb_av_x_promo_btn_sound)
        setCloseButtonIv(R.id.i_iv_av_x_promo_close_ad)
        setTimerTv(R.id.i_tv_av_x_promo_close_ad_timer)

        closeBannerBtnIv = findViewById(R.id.iv_av_x_promo_close_ad)

        setVideoPlayerLayoutParams()
        configureVideoSound()
    }

    private fun setVideoPlayerLayoutParams() {
        // In landscape the player fills the height and wraps its width. In portrait it fills the
        // width and wraps its height. In both cases it is centred in its parent.
        val params = if (context.getSystemOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            )
        } else {
            RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        setVPLayoutParams(params)
    }

    private fun configureVideoSound() {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Sound is enabled only in normal ringer mode. Silent mode, vibrate mode or a missing
        // AudioManager all mute the video, because the safe cast gives null, which never equals
        // RINGER_MODE_NORMAL.
        if (audioManager?.ringerMode == AudioManager.RINGER_MODE_NORMAL) {
            enableVideoSound()
        } else {
            muteVideo()
        }
    }

    /**
     * Sets whether the ad is rewarded; the callback is only kept for rewarded ads.
     *
     * @param isRewarded
     */
    fun setRewarded(isRewarded: Boolean, rewardedCallback: CrossDKRewardedCallback?) {
        this.isRewarded = isRewarded
        rewardedListener = if (isRewarded) rewardedCallback else null
    }

    override fun destroy() {
        super.destroy()
        if (isVideoAvailable) {
            context.disableFullScreen()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The player params are recomputed before the superclass handles the change, so the new
        // orientation picks the matching width/height pair.
        setVideoPlayerLayoutParams()
        super.onConfigurationChanged(newConfig)
    }

    override fun loadSpecificRecommendation() {
        CrossDKController.getRecommendation(CreativeType.INTERSTITIAL, context.getCreativeOrientation(), this)
    }

    override fun showLoadedRecommendation() {
        super.showLoadedRecommendation()
        setCountDownTimer(isRewarded)
        context.activateFullscreen()
    }

    /**
     * Issues the same request as loadSpecificRecommendation.
     */
    override fun loadInstantRecommendation() {
        CrossDKController.getRecommendation(CreativeType.INTERSTITIAL, context.getCreativeOrientation(), this)
    }

    override fun onVideoPrepared() {
        super.onVideoPrepared()
        // For an instant recommendation, the video starts as soon as it is ready and the countdown
        // begins with it.
        if (isInstantRecommendation) {
            startVideoPlaying()
            setCountDownTimer(isRewarded)
        }
    }

    override fun onVideoCompletion() {
        super.onVideoCompletion()
        // Both checks matter: setRewarded already drops the listener for non-rewarded ads, and the
        // flag is checked again here.
        if (isRewarded) {
            rewardedListener?.onUserRewarded()
        }
    }

    override fun inflateSpecificLayout() {
        inflateLayout(context, this, R.layout.view_interstitiel)
        initSubViews()
        // Applies the show_close_button styleable after the subviews are bound.
        setupAttributes(R.styleable.CrossDKInterstitialView, R.styleable.CrossDKInterstitialView_show_close_button)
    }

    override fun inflateBanner() {
        super.inflateBanner()
        // Applies the show_close_button styleable again after the shared banner inflation, as
        // inflateSpecificLayout does after its own layout.
        setupAttributes(R.styleable.CrossDKInterstitialView, R.styleable.CrossDKInterstitialView_show_close_button)
    }

    override fun showInstantDisplay() {
        super.showInstantDisplay()
        // Full screen is entered here only for an instant recommendation with video; the loaded
        // path enters it in showLoadedRecommendation.
        if (isInstantRecommendation && isVideoAvailable) {
            context.activateFullscreen()
        }
    }

    override fun updateCloseButtonState(isVideoPlaying: Boolean) {
        // While a rewarded video plays, both close views are left as they are until a later call
        // with isVideoPlaying false. In every other case they follow closeBtnVisibility.
        if (isRewarded && isVideoPlaying) {
            return
        }
        closeBtnIv.visibility = closeBtnVisibility
        closeBtn.visibility = closeBtnVisibility
    }

}

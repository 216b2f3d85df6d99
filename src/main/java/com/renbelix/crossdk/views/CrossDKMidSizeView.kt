/*
 * Mid-size ad view built on SharedView. It always requests a landscape MID_SIZE creative, binds
 * its widgets by id and starts with the video muted. Its countdown is always set up as
 * non-rewarded. The view can be dismissed by swiping the parent of the clickable container, and
 * swiping is enabled once the close-button state is updated, or earlier when an instant video
 * shows without a visible close button.
 */
package com.renbelix.crossdk.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.renbelix.crossdk.R
import com.renbelix.crossdk.controller.CrossDKController
import com.renbelix.crossdk.models.CreativeOrientation
import com.renbelix.crossdk.models.CreativeType
import com.renbelix.crossdk.utils.inflateLayout
import com.renbelix.crossdk.views.shared.SharedView

class CrossDKMidSizeView : SharedView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) :
            super(context, attributeSet, defStyle)

    private fun initSubViews() {
        setAppImageViewIv(R.id.ms_iv_av_x_promo_app)
        setStoreImageIv(R.id.ms_iv_av_x_promo_market)
        setAppTitleTv(R.id.ms_tv_av_x_promo_app_title)
        setAppDescriptionTv(R.id.ms_tv_av_x_promo_app_description)
        setGetAppBtn(R.id.ms_btn_av_x_promo_get_app)
        // The same close image id is registered both as closeBtn and as closeButtonIv.
        setCloseBtn(R.id.ms_iv_av_x_promo_close_ad)
        setCloseButtonIv(R.id.ms_iv_av_x_promo_close_ad)
        setClickableView(R.id.ms_ll_av_x_promo_container, false)
        setTimerTv(R.id.ms_tv_av_x_promo_close_ad_timer)
        setVideoPlayer(R.id.ms_vp_av_x_promo_video_player)
        setSoundButton(R.id.ms_cb_av_x_promo_btn_sound)

        // Muted unconditionally, unlike the interstitial, which checks the ringer mode first.
        muteVideo()
    }

    override fun loadSpecificRecommendation() {
        CrossDKController.getRecommendation(CreativeType.MID_SIZE, CreativeOrientation.LANDSCAPE, this)
    }

    override fun showLoadedRecommendation() {
        super.showLoadedRecommendation()
        setCountDownTimer(false)
    }

    override fun loadInstantRecommendation() {
        CrossDKController.getRecommendation(CreativeType.MID_SIZE, CreativeOrientation.LANDSCAPE, this)
    }

    override fun onVideoPrepared() {
        super.onVideoPrepared()
        if (isInstantRecommendation) {
            startVideoPlaying()
            setCountDownTimer(false)
        }
    }

    override fun inflateSpecificLayout() {
        inflateLayout(context, this, R.layout.view_mid_size)
        initSubViews()
        setupAttributes(R.styleable.CrossDKMidSizeView, R.styleable.CrossDKMidSizeView_show_close_button)
        // Throws if the clickable view has no parent, because of the non-null cast.
        setSwipeToDismiss(clickableView.parent as View, clickableView)
    }

    override fun inflateBanner() {
        super.inflateBanner()
        setupAttributes(R.styleable.CrossDKMidSizeView, R.styleable.CrossDKMidSizeView_show_close_button)
    }

    override fun showInstantDisplay() {
        super.showInstantDisplay()
        // Swiping is turned on early only when the close button is not visible, which leaves swipe
        // as the way to dismiss the instant video.
        if (isInstantRecommendation && isVideoAvailable && closeBtnVisibility != View.VISIBLE)
            isSwipeable = true
    }

    override fun updateCloseButtonState(isVideoPlaying: Boolean) {
        // Unlike the interstitial, the close button is updated even while a video plays, and
        // swiping is enabled whatever isVideoPlaying is.
        closeBtn.visibility = closeBtnVisibility
        isSwipeable = true
    }

}

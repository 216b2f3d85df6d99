/*
 * Adds swipe-to-dismiss and tap handling to a promo banner view built on BaseView.
 * initBannerSubViews binds the banner's child views by resource id, and setupBanner fills in the
 * text and loads the logo asynchronously, turning swiping on only when a banner-format logo
 * arrives. setSwipeToDismiss installs two touch listeners that share three fields: the inner
 * clickable view marks a press, and the outer view's listener tracks the horizontal drag from a
 * stored start X. On release the outer listener reports a click, dismisses the view, or animates
 * it back, and each gesture's state is reset on ACTION_UP and ACTION_CANCEL.
 */
package com.renbelix.crossdk.views.base

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.renbelix.crossdk.R
import com.renbelix.crossdk.network.ImageDownloadListener
import com.renbelix.crossdk.network.ImageDownloader
import com.renbelix.crossdk.utils.log.LogMessage
import com.renbelix.crossdk.utils.log.UserLogger
import com.renbelix.crossdk.views.position.CrossDKPosition
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

@SuppressLint("ViewConstructor")
abstract class SwipeableView : BaseView {

    companion object {
        /**
         * Milliseconds for the snap-back animation when a drag is released or cancelled short of
         * dismissal.
         */
        private const val swipeDuration = 150L

        /**
         * Pixels of raw horizontal movement from the start point before a touch counts as a swipe
         * rather than a tap.
         */
        private const val minDistanceToActivateSwipe = 20.0f

        /**
         * Raw screen X in pixels below which a leftward drag dismisses at once, as the finger
         * nears the left edge.
         */
        private const val minDistanceFromBorderToDismiss = 5

        /**
         * Divisor for the dismissal threshold: the smaller container side divided by this,
         * negated; for a 1080x300 container that is -100.
         */
        private const val swipeRatio = 3
    }

    /**
     * Set to true only in setupBanner's logo success for the banner format; until then ACTION_MOVE
     * does not move the view.
     */
    var isSwipeable = false

    private var userIsSwiping: Boolean = false
    private var clickableViewClicked: Boolean = false
    private var defaultStartSwipeEventX: Float = 0f
    /**
     * Holds the raw X of the last ACTION_DOWN and goes back to the default after each gesture ends
     * or is cancelled.
     */
    private var startSwipeEventX: Float = defaultStartSwipeEventX


    constructor(context: Context) :  super(context)

    constructor(context: Context, attrs: AttributeSet?) :  super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) :  super(context, attrs, defStyle)

    /**
     * Dismissal is skipped when isShowing() is false; ACTION_MOVE past the threshold can reach
     * this more than once.
     */
    private fun onViewSwiped() {
        if (isShowing()) {
            dismissView(false)
        }
    }

    /**
     * BOTTOM_RAISED selects the raised placement; every other value, here only BOTTOM, selects the
     * normal one.
     */
    fun setPosition(position: CrossDKPosition) {
        when (position) {
            CrossDKPosition.BOTTOM_RAISED -> {
                setRaisedPosition()
            }
            else -> {
                setNormalPosition()
            }
        }
    }
    /**
     * Takes ids from the banner layout, so it runs after that layout is inflated, as inflateBanner
     * does.
     */
    fun initBannerSubViews() {
        setAppImageViewIv(R.id.iv_av_x_promo_app)
        setStoreImageIv(R.id.iv_av_x_promo_market)
        setAppTitleTv(R.id.tv_av_x_promo_app_title)
        setAppDescriptionTv(R.id.tv_av_x_promo_app_description)
        setGetAppBtn(R.id.btn_av_x_promo_get_app)
        setCloseBtn(R.id.iv_av_x_promo_close_ad)
        setClickableView(R.id.ll_av_x_promo_container, false)
    }

    fun setupBanner(rAppId: String,
                            name: String,
                            description: String,
                            logoUrl: String,
                            isBannerFormat: Boolean) {
        setRecommendedAppId(rAppId)

        setAppTitleTvText(name)
        setAppDescriptionTvText(description)

        // On success the logo is shown, and only for the banner format the close button gets its
        // visibility and swiping is enabled; on failure the parent view is hidden,
        // onShowContentError is reported if a callback is set, and an error is logged.
        ImageDownloader.Request()
                .url(logoUrl)
                .execute(object : ImageDownloadListener {
                    override fun onResponse(bitmap: Bitmap) {
                        setAppImageIvImage(bitmap)

                        if (isBannerFormat) {
                            closeBtn.visibility = closeBtnVisibility
                            isSwipeable = true
                        }
                    }

                    override fun onFailure(exception: Exception?) {
                        hideParentView()
                        contentCallback?.onShowContentError()
                        UserLogger.e(LogMessage.LOG_SHOW_CONTENT_ERROR)
                    }
                })

    }

    fun setSwipeToDismiss(swipeableView: View, clickableSubView: View) {

        clickableSubView.setOnTouchListener { view, motionEvent ->

            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                // Only marks the press; whether it becomes a click is decided on the outer view's
                // ACTION_UP.
                clickableViewClicked = true
            }
            performClick()

            // Returning false lets the sub-view's own touch handling run as well.
            false
        }

        swipeableView.setOnTouchListener { view, motionEvent ->
            val containerView = view.parent as View
            val containerViewWidth = containerView.width.toFloat()
            val containerViewHeight = containerView.height.toFloat()
            // Negative when the finger has moved left of the start point.
            val swipedDistance = motionEvent.rawX - startSwipeEventX
            // Left offset that centres the view in its container; for example, a container 1080
            // wide and a view 1000 wide give 40, and a wider view gives 0.
            val blockingConstraintLeftMargin = max(0.0f, (containerViewWidth - view.width) / 2.0f)
            val currentX = view.x
            val minDistanceToDismiss = -min(containerViewWidth, containerViewHeight) / swipeRatio

            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN ->  {
                    startSwipeEventX = motionEvent.rawX
                }
                MotionEvent.ACTION_UP ->  {
                    // A tap requires that the gesture never passed the swipe distance and that the
                    // press began on the clickable sub-view.
                    if(!userIsSwiping){
                        if(clickableViewClicked){
                            onViewClick()
                        }
                    }
                    else if (currentX < minDistanceToDismiss) {
                        // This test uses the view's own x, not the finger distance; with a
                        // threshold of -100, a view released at x -150 is dismissed.
                        onViewSwiped()
                    }
                    else {
                        // Released short of the threshold, the view slides back to its centred
                        // position.
                        view.animate()
                            .x(blockingConstraintLeftMargin)
                            .setDuration(swipeDuration)
                            .start()
                    }
                    // Resets the shared state so the next gesture starts afresh.
                    clickableViewClicked = false
                    userIsSwiping = false
                    startSwipeEventX = defaultStartSwipeEventX
                }
                // A parent took the gesture over: no click or dismissal, the view goes back and
                // the next touch starts afresh.
                MotionEvent.ACTION_CANCEL -> {
                    view.animate().x(blockingConstraintLeftMargin).setDuration(swipeDuration).start()
                    clickableViewClicked = false
                    userIsSwiping = false
                    startSwipeEventX = defaultStartSwipeEventX
                }
                MotionEvent.ACTION_MOVE -> {
                    // Once set, this stays true for the rest of the gesture; for example, a finger
                    // 25 px from the start marks a swipe.
                    if (!userIsSwiping) {
                        userIsSwiping = abs(swipedDistance) > minDistanceToActivateSwipe
                    }
                    // Only leftward drags move the view, so it never goes right of its centred
                    // position.
                    if (isSwipeable && motionEvent.rawX < startSwipeEventX) {

                        // Dismisses when the finger has gone farther left than the threshold, or
                        // comes within 5 px of the screen's left edge.
                        if (swipedDistance < minDistanceToDismiss || motionEvent.rawX < minDistanceFromBorderToDismiss) {
                            onViewSwiped()
                        } else {
                            // A zero duration makes the view follow the finger, and min keeps it
                            // at or left of the centred offset.
                            view.animate()
                                .x(min(blockingConstraintLeftMargin,
                                        blockingConstraintLeftMargin + swipedDistance))
                                .setDuration(0)
                                .start()
                        }
                    }
                }
            }

            // Runs on this view for every event, and returning true consumes each one so this
            // listener receives the whole gesture.
            performClick()
            true
        } 
    }
}

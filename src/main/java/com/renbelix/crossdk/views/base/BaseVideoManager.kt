/*
 * Connects a video player, sound toggle, close image and countdown text, each found by view id,
 * and drives playback and the close countdown. setVideoPlayer routes the player's prepared,
 * completion and failure events into the abstract hooks and pauses or resumes countDownTimer along
 * with playback. setCountDownTimer hides the close controls, counts seconds down in timerTv, and
 * on finish hands the current playing state to updateCloseButtonState. The lateinit views must be
 * set through their setters before any method that reads them, or Kotlin throws
 * UninitializedPropertyAccessException.
 */
package com.renbelix.crossdk.views.base

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.renbelix.crossdk.controller.CrossDKController
import com.renbelix.crossdk.utils.time.XPCountDownTimer
import com.renbelix.crossdk.views.subviews.VideoPlayer

/**
 * Base class that contains basic operations related to video playback:
 * start, stop, job duration, etc.
 */
abstract class BaseVideoManager: SwipeableView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)
    constructor(context: Context, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle)

    /**
     * Custom made video player class.
     */
    internal var videoPlayer: VideoPlayer? = null
    /**
     * Sound toggle
     */
    private lateinit var soundBtn: CheckBox
    /**
     * Button that covers the recommendation when it's a banner
     */
    lateinit var closeBtnIv: ImageView
    /**
     * TextView that shows seconds left to close recommendation
     */
    internal lateinit var timerTv: TextView

    fun setCloseButtonIv(viewId: Int) {
        closeBtnIv = findViewById(viewId)
    }

    fun setVideoPlayer(viewId: Int) {
        videoPlayer = findViewById(viewId)
        videoPlayer?.setOnPreparedListener {
            onVideoPrepared()
        }
        // The error listener does nothing but return true; failures reach the subclass only
        // through the failure listener below.
        videoPlayer?.setOnErrorListener { _, _, _ ->
            true
        }
        videoPlayer?.setOnCompletionListener {
            onVideoCompletion()
        }
        // Pausing and resuming the countdown with the player keeps the close timer from running
        // while the video is paused.
        videoPlayer?.setOnPausedListener {
            countDownTimer?.pause()
        }
        videoPlayer?.setOnResumedListener {
            countDownTimer?.resume()
        }
        videoPlayer?.setOnFailureListener {
            onVideoFailure()
        }
    }

    fun setSoundButton(viewId: Int) {
        soundBtn = findViewById(viewId)
        // Checked maps to volume 1 and unchecked to volume 0, so the checkbox state always picks
        // the player volume.
        soundBtn.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked)
                videoPlayer?.setVolume(VOLUME_ON)
            else
                videoPlayer?.setVolume(VOLUME_OFF)
        }
    }

    fun setVPLayoutParams(videoViewLayoutParams: RelativeLayout.LayoutParams) {
        videoPlayer?.setCustomLayoutParams(videoViewLayoutParams)
    }

    fun initVideoSource(videoUrl: String) {
        val videoUri = Uri.parse(videoUrl)
        videoPlayer?.setSource(videoUri)
    }

    fun startVideoPlaying() {
        videoPlayer?.play()
    }

    fun stopVideoPlaying() {
        videoPlayer?.stop()
    }

    /**
     * Sets the volume directly and through the checkbox listener; both set the same value, and
     * setSoundButton must have run first.
     */
    fun enableVideoSound() {
        videoPlayer?.setVolume(VOLUME_ON)
        soundBtn.isChecked = true
    }

    fun muteVideo() {
        videoPlayer?.setVolume(VOLUME_OFF)
        soundBtn.isChecked = false
    }

    fun setTimerTv(viewId: Int) {
        timerTv = findViewById(viewId)
    }

    /**
     * A rewarded video with a 30000 ms duration gives a 30 second countdown; a non-rewarded one
     * always gets 5000 ms. Nothing changes when closeBtnVisibility is not VISIBLE or the player
     * reports a zero duration.
     */
    open fun setCountDownTimer(isRewarded: Boolean) {
        //If isRewarded - total recommendation duration, else 5 seconds
        val timeInMillis = if (isRewarded) videoPlayer?.getDuration()?.toLong() ?: 0L else COUNTDOWN_TIMER_TIME
        //If closeBtnVisibility equals "View.Visible", then show the banner after timer is finished(for interstitial)
        if (closeBtnVisibility != View.VISIBLE || videoPlayer?.getDuration() == 0) return
        closeBtnIv.visibility = View.GONE
        closeBtn.visibility = View.GONE
        timerTv.visibility = View.VISIBLE
        countDownTimer = object : XPCountDownTimer(timeInMillis, COUNTDOWN_TIMER_INTERVAL) {
            override fun onTimerTick(millisUntilFinished: Long) {
                // Integer division floors the value, so 4500 ms left shows "4".
                timerTv.text = (millisUntilFinished / 1000).toString()
            }

            override fun onTimerFinish() {
                timerTv.visibility = View.GONE
                // A missing player counts as not playing.
                val isVideoPlaying = videoPlayer?.isPlaying() ?: false
                updateCloseButtonState(isVideoPlaying)
            }
        }.start()
    }

    /**
     * Reports the completion tracking link, then updates the close button with playback treated as
     * stopped.
     */
    open fun onVideoCompletion() {
        val videoCompletionLink = currentTrackingLinks?.videoCompletionLink
        CrossDKController.onAdEvent(videoCompletionLink)
        updateCloseButtonState(false)
    }

    abstract fun onVideoPrepared()

    abstract fun onVideoFailure()

    abstract fun updateCloseButtonState(isVideoPlaying: Boolean)

    private companion object {
        private const val COUNTDOWN_TIMER_TIME = 5000L
        private const val COUNTDOWN_TIMER_INTERVAL = 1000L
        private const val VOLUME_ON = 1F
        private const val VOLUME_OFF = 0F
    }
}

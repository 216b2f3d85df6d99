/*
 * A TextureView that plays one video through a single MediaPlayer and sizes itself to the video's
 * aspect ratio. setSource downloads a remote video to a file through VideoDownloader, then hands
 * that file to the player and prepares it asynchronously; createSource instead swaps in a new
 * player built by MediaPlayer.create. The surface callbacks attach the player to the texture when
 * the texture becomes available, and release both when it is destroyed. The size-change listener
 * stores the video dimensions that onMeasure fits into the layout constraints. play, pause and
 * window-visibility changes share the isPaused flag, which drives the paused and resumed callbacks
 * and is checked on every frame update.
 */
package com.renbelix.crossdk.views.subviews

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.RelativeLayout
import com.renbelix.crossdk.network.VideoDownloadListener
import com.renbelix.crossdk.network.VideoDownloader
import com.renbelix.crossdk.utils.log.DebugLogger
import com.renbelix.crossdk.utils.log.LogMessage
import com.renbelix.crossdk.utils.log.UserLogger
import java.io.File
import java.io.IOException

internal class VideoPlayer : TextureView, TextureView.SurfaceTextureListener {

    /**
     * Stays null in edit mode; createSource releases it and reassigns it.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Video size in pixels, 0 until the size-change listener reports; onMeasure only keeps the
     * aspect ratio once both are positive.
     */
    private var mVideoWidth = 0
    private var mVideoHeight = 0

    /**
     * Set by pause and cleared by play after the resumed listener fires.
     */
    private var isPaused = false

    /**
     * Held here so the forwarding lambda in setupMediaPlayer reaches a listener set later,
     * including on a player created by createSource.
     */
    private var preparedListener: MediaPlayer.OnPreparedListener? = null
    private var pausedListener: (() -> Unit)? = null
    private var resumedListener: (() -> Unit)? = null
    private var failureListener: (() -> Unit)? = null

    private val sizeChangedListener: MediaPlayer.OnVideoSizeChangedListener =
        MediaPlayer.OnVideoSizeChangedListener { _, width, height ->
            mVideoWidth = width
            mVideoHeight = height
            // Skipping zero sizes keeps onMeasure on its default path instead of dividing by zero.
            if (mVideoWidth != 0 && mVideoHeight != 0) {
                requestLayout()
            }
        }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        init()
    }

    constructor(context: Context, attr: AttributeSet, defStyle: Int) : super(
        context,
        attr,
        defStyle
    ) {
        init()
    }

    private fun init() {
        // Skipping in edit mode keeps the layout preview from creating a MediaPlayer or starting
        // the downloader.
        if (isInEditMode) {
            return
        }
        surfaceTextureListener = this
        mediaPlayer = MediaPlayer()
        VideoDownloader.init(context)
        setupMediaPlayer()
        requestFocus()
    }

    private fun setupMediaPlayer() {
        mediaPlayer?.setScreenOnWhilePlaying(true)
        // Forwards through the field rather than binding a listener once, so the callback survives
        // player replacement.
        mediaPlayer?.setOnPreparedListener { mp -> preparedListener?.onPrepared(mp) }
        mediaPlayer?.setOnVideoSizeChangedListener(sizeChangedListener)
    }

    internal fun isPlaying(): Boolean =
        try {
            // isPlaying throws IllegalStateException in some player states, such as after release;
            // that case counts as not playing.
            mediaPlayer?.isPlaying ?: false
        } catch (e: IllegalStateException) {
            DebugLogger.v(e)
            false
        }

    internal fun getDuration(): Int =
        mediaPlayer?.duration ?: 0

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        try {
            // If the player was released or is in a bad state, the error is logged and the video
            // has no output surface.
            mediaPlayer?.setSurface(Surface(surface))
        } catch (e: IllegalStateException) {
            DebugLogger.v(e)
            UserLogger.e(LogMessage.LOG_VIDEO_PLAYER_SURFACE_ERROR)
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        DebugLogger.v("onSurfaceTextureSizeChanged")
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Returning true tells TextureView the texture was released here; the player is released
        // too, so this view plays nothing more until createSource builds a new one.
        surface.release()
        mediaPlayer?.release()
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        // Runs on every new frame, so a paused player is restarted, and play clears the flag.
        if (isPaused) {
            play()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Used as is when the video size is unknown, which gives the spec size or the zero video
        // size.
        var width = TextureView.getDefaultSize(mVideoWidth, widthMeasureSpec)
        var height = TextureView.getDefaultSize(mVideoHeight, heightMeasureSpec)

        if (mVideoWidth > 0 && mVideoHeight > 0) {
            val widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec)
            val widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec)
            val heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec)
            val heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec)

            // Both sides fixed: the video is shrunk on one axis to keep its ratio. With a
            // 1000x1000 view and a 1920x1080 video, 1920*1000 > 1000*1080, so height becomes
            // 1000*1080/1920 = 562.
            if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {
                width = widthSpecSize
                height = heightSpecSize
                // Cross-multiplying compares the two ratios without integer division losing
                // precision.
                if (mVideoWidth * height < width * mVideoHeight) {
                    width = height * mVideoWidth / mVideoHeight
                } else if (mVideoWidth * height > width * mVideoHeight) {
                    height = width * mVideoHeight / mVideoWidth
                }
            } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                width = widthSpecSize
                height = width * mVideoHeight / mVideoWidth
                if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                    height = heightSpecSize
                }
            } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                height = heightSpecSize
                width = height * mVideoWidth / mVideoHeight
                if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize
                }
            } else {
                width = mVideoWidth
                height = mVideoHeight
                if (heightSpecMode == View.MeasureSpec.AT_MOST && height > heightSpecSize) {
                    height = heightSpecSize
                    width = height * mVideoWidth / mVideoHeight
                }
                if (widthSpecMode == View.MeasureSpec.AT_MOST && width > widthSpecSize) {
                    width = widthSpecSize
                    height = width * mVideoHeight / mVideoWidth
                }
            }
        }
        setMeasuredDimension(width, height)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        // Only pauses; a later frame update can restart playback through the isPaused check.
        if (visibility != View.VISIBLE) {
            if (isPlaying()) {
                pause()
            }
        }
        super.onWindowVisibilityChanged(visibility)
    }

    fun setOnPreparedListener(listener: MediaPlayer.OnPreparedListener) {
        preparedListener = listener
        // Also set directly on the current player, which replaces the forwarding lambda there.
        mediaPlayer?.setOnPreparedListener(listener)
    }

    internal fun setOnCompletionListener(listener: MediaPlayer.OnCompletionListener) {
        mediaPlayer?.setOnCompletionListener(listener)
    }

    fun setOnPausedListener(listener: () -> Unit) {
        pausedListener = listener
    }

    fun setOnResumedListener(listener: () -> Unit) {
        resumedListener = listener
    }

    /** Told when the video can't be downloaded or handed to the player. */
    fun setOnFailureListener(listener: () -> Unit) {
        failureListener = listener
    }

    internal fun setOnErrorListener(listener: MediaPlayer.OnErrorListener) {
        mediaPlayer?.setOnErrorListener(listener)
    }

    /**
     * Downloads the remote video to a file first and plays it from there; prepareAsync reports
     * readiness through the prepared listener, and a failure goes to the failure listener.
     */
    internal fun setSource(source: Uri) {
        VideoDownloader.Request()
            .url(source.toString())
            .execute(object : VideoDownloadListener {
                // setDataSource can throw any of the caught exceptions; each of them is logged and
                // reported through the failure listener. Layout is requested after prepareAsync so
                // the new video size can be measured.
                override fun onResponse(file: File) {
                    try {
                        mediaPlayer?.setDataSource(file.absolutePath)
                        mediaPlayer?.prepareAsync()
                        requestLayout()
                        invalidate()
                    } catch (e: IOException) {
                        DebugLogger.v(e)
                        failureListener?.invoke()
                    } catch (e: IllegalArgumentException) {
                        DebugLogger.v(e)
                        failureListener?.invoke()
                    } catch (e: IllegalStateException) {
                        DebugLogger.v(e)
                        failureListener?.invoke()
                    }
                }

                override fun onFailure(exception: Exception?) {
                    // The exception may be null, but the failure listener still fires.
                    exception?.let { DebugLogger.e(it) }
                    failureListener?.invoke()
                }
            })
    }

    /**
     * Releases the player and replaces it with one already prepared by MediaPlayer.create, on the
     * surface if it is already there; listeners other than the prepared one must be set again
     * after this call.
     */
    fun createSource(context: Context, source: Uri) {
        try {
            mediaPlayer?.release()
            // MediaPlayer.create returns null when creation fails; the safe calls then do nothing,
            // and no failure is reported.
            mediaPlayer = MediaPlayer.create(context, source)
            setupMediaPlayer()
            // If the texture already exists, onSurfaceTextureAvailable will not run again, so the
            // surface is attached here.
            surfaceTexture?.let { mediaPlayer?.setSurface(Surface(it)) }
            requestLayout()
            invalidate()
        } catch (e: IOException) {
            DebugLogger.v(e)
        } catch (e: IllegalArgumentException) {
            DebugLogger.v(e)
        } catch (e: IllegalStateException) {
            DebugLogger.v(e)
        }
    }

    fun play() {
        try {
            mediaPlayer?.start()
            // The resumed listener fires only when coming back from pause; if start throws,
            // isPaused stays set.
            if (isPaused) {
                resumedListener?.invoke()
                isPaused = false
            }
        } catch (e: IllegalStateException) {
            DebugLogger.v(e)
        }
    }

    fun pause() {
        try {
            // The flag and the paused callback come before pause(), so they take effect even when
            // pause throws.
            isPaused = true
            pausedListener?.invoke()
            mediaPlayer?.pause()
        } catch (e: IllegalStateException) {
            DebugLogger.v(e)
        }
    }

    fun stop() {
        try {
            // stop is only called while playing; release follows in every state, and then the
            // downloader cache is cleared.
            if (isPlaying()) {
                mediaPlayer?.stop()
            }
            mediaPlayer?.release()
            VideoDownloader.clearCache()
        } catch (e: IllegalStateException) {
            DebugLogger.v(e)
        }
    }

    fun setVolume(volume: Float) {
        // The same gain goes to the left and right channels.
        mediaPlayer?.setVolume(volume, volume)
    }

    internal fun setCustomLayoutParams(lp: RelativeLayout.LayoutParams) {
        layoutParams = lp
        requestLayout()
    }
}

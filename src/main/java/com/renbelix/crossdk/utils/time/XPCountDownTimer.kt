/*
 * Wraps an Android CountDownTimer so that a countdown can be paused and resumed. Each tick stores
 * the remaining milliseconds, and resuming builds a new platform timer from that stored value with
 * the same interval. Subclasses get ticks and the finish event through the two abstract callbacks.
 * start must run before pause or cancel, because both use the late-initialized timer.
 */
package com.renbelix.crossdk.utils.time

import android.os.CountDownTimer

abstract class XPCountDownTimer(millisInFuture: Long, interval: Long) {
    
    private lateinit var countDownTimer: CountDownTimer
    private var unitInterval: Long = 0
    private var remainingTime: Long = 0
    private var isTimerPaused = false


    private fun initCountDownTimer() {
        countDownTimer = object : CountDownTimer(remainingTime, unitInterval) {
            override fun onFinish() {
                this@XPCountDownTimer.onTimerFinish()
            }

            override fun onTick(millisUntilFinished: Long) {
                // Saved so that a later resume restarts from the last tick rather than from the
                // original duration.
                remainingTime = millisUntilFinished
                this@XPCountDownTimer.onTimerTick(millisUntilFinished)
            }
        }.start()
    }

    init {
        remainingTime = millisInFuture
        unitInterval = interval
    }

    abstract fun onTimerTick(millisUntilFinished: Long)

    abstract fun onTimerFinish()

    @Synchronized
    fun start(): XPCountDownTimer {
        initCountDownTimer()
        return this
    }

    @Synchronized
    fun resume(): XPCountDownTimer {
        if (isTimerPaused) {
            initCountDownTimer()
            isTimerPaused = false
        }
        return this
    }

    @Synchronized
    fun pause(): XPCountDownTimer {
        if (!isTimerPaused) {
            countDownTimer.cancel()
            isTimerPaused = true
        }
        return this
    }

    fun cancel() {
        countDownTimer.cancel()
    }

}

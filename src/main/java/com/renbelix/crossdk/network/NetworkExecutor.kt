package com.renbelix.crossdk.network

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

/**
 * Runs blocking network work off the main thread and hands its result, or the exception it
 * threw, to the main looper, where the views touch their widgets.
 */
internal object NetworkExecutor {

    /**
     * A cached pool starts a thread for each concurrent request. The threads are daemons, so they
     * never keep the process alive.
     */
    private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    fun <T> execute(work: () -> T, onResult: (T) -> Unit, onError: (Exception) -> Unit) {
        executor.execute {
            // Only Exception is caught; a thrown Error reaches neither callback.
            try {
                val result = work()
                // Exactly one of the two callbacks is posted per call, and both run on the main
                // looper.
                Handler(Looper.getMainLooper()).post { onResult(result) }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post { onError(e) }
            }
        }
    }
}

/*
 * Writes developer diagnostics to Android's log under one fixed tag. Every call is gated by a
 * private flag and emits nothing while that flag is false. The exception overloads render the full
 * stack trace as text before logging it.
 */
package com.renbelix.crossdk.utils.log

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

internal object DebugLogger {

    private const val DEV_TAG = "crossdk-dev-tag"

    private var isLoggingEnabled = false

    fun v(message: String) {
        if (isLoggingEnabled) {
            Log.v(DEV_TAG, message)
        }
    }

    fun e(message: String) {
        if (isLoggingEnabled) {
            Log.e(DEV_TAG, message)
        }
    }

    /**
     * Renders the full stack trace into a string and trims the trailing newline before logging.
     */
    fun v(e: Exception) {
        if (isLoggingEnabled) {
            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))
            Log.v(DEV_TAG, sw.toString().trim())
        }
    }

    /**
     * Renders the stack trace the same way as the verbose exception overload, but logs it at error
     * priority.
     */
    fun e(e: Exception) {
        if (isLoggingEnabled) {
            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))
            Log.e(DEV_TAG, sw.toString().trim())
        }
    }
}

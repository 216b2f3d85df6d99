/*
 * Sends messages to Android's log under a public tag. Verbose calls pass only at VERBOSE, and
 * error calls pass at any level but NONE. logResponseStatus turns an HTTP status into one of the
 * LogMessage texts and routes it through the verbose or error method.
 */
package com.renbelix.crossdk.utils.log

import android.util.Log
import com.renbelix.crossdk.CrossDKConfig
import java.io.PrintWriter
import java.io.StringWriter

/**
 * Logs meant for the SDK user, filtered by the configured log level.
 * This class is not for debugging purpose.
 */
internal object UserLogger {

    private const val PUBLIC_TAG = "Renbelix-crossdk"

    /**
     * Read through a getter on each access, so a level change takes effect on the next log call.
     */
    private val userLogLevel: CrossDKConfig.LOG get() = CrossDKConfig.Setting.logLevel

    fun v(message: String) {
        if (userLogLevel == CrossDKConfig.LOG.VERBOSE) {
            Log.v(PUBLIC_TAG, message)
        }
    }

    fun v(e: Exception) {
        if (userLogLevel == CrossDKConfig.LOG.VERBOSE) {
            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))
            Log.v(PUBLIC_TAG, sw.toString().trim())
        }
    }

    fun e(message: String) {
        if (userLogLevel != CrossDKConfig.LOG.NONE) {
            Log.e(PUBLIC_TAG, message)
        }
    }

    fun e(e: Exception) {
        if (userLogLevel != CrossDKConfig.LOG.NONE) {
            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))
            Log.e(PUBLIC_TAG, sw.toString().trim())
        }
    }

    fun logResponseStatus(status: Int?) {
        // A null status falls to the else branch, as does any unlisted code such as 500, and both
        // log the unknown-error text.
        when (status) {
            200 -> v(LogMessage.LOG_API_STATUS_CODE_200)
            204 -> e(LogMessage.LOG_API_STATUS_CODE_204)
            401 -> e(LogMessage.LOG_API_STATUS_CODE_401)
            403 -> e(LogMessage.LOG_API_STATUS_CODE_403)
            else -> e(LogMessage.LOG_API_STATUS_CODE_UNKNOWN)
        }
    }
}

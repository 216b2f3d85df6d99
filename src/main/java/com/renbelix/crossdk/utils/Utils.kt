/*
 * Small helpers used across the SDK: device and SDK descriptors for requests, locale parts read
 * from a context, view inflation, keyboard and fullscreen control on an Activity, TypedArray
 * recycling, and mapping the screen orientation to a creative orientation. The context-based
 * helpers that need an Activity do nothing for any other context.
 */
package com.renbelix.crossdk.utils

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.TypedArray
import android.os.Build
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import com.renbelix.crossdk.BuildConfig
import com.renbelix.crossdk.models.CreativeOrientation

fun getAndroidVersion(): String = Build.VERSION.RELEASE

fun getDeviceModel(): String = Build.MODEL

fun getCrossDKVersion(): String = BuildConfig.CROSSDK_VERSION_NAME

/**
 * Reads the deprecated single locale of the configuration; a null context gives null.
 */
@Suppress("DEPRECATION")
fun getLanguageCode(context: Context?): String? = context?.resources?.configuration?.locale?.language

@Suppress("DEPRECATION")
fun getCountry(context: Context?): String? = context?.resources?.configuration?.locale?.country

/**
 * Replaces the content of parent with the given layout.
 */
fun inflateLayout(context: Context, parent: ViewGroup, layoutId: Int) {
    // Clears the parent first, so calling this again replaces the content instead of stacking a
    // second copy.
    parent.removeAllViews()
    LayoutInflater.from(context).inflate(layoutId, parent, true)
}

fun hideKeyboard(context: Context) {
    // Returns without action when the context is not an Activity or nothing has focus.
    val focused = (context as? Activity)?.currentFocus ?: return
    val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    inputMethodManager?.hideSoftInputFromWindow(focused.windowToken, 0)
}

/**
 * Runs block on the array and recycles it afterwards.
 */
inline fun <R> TypedArray.use(block: (TypedArray) -> R): R =
    try {
        block(this)
    } finally {
        // Recycles the array even when block throws, so the array is never used after this
        // returns.
        recycle()
    }

fun Context.activateFullscreen() {
    (this as? Activity)?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}

fun Context.disableFullScreen() {
    (this as? Activity)?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
}

fun Context.getSystemOrientation(): Int = resources.configuration.orientation

/**
 * Any value other than landscape, including undefined, maps to PORTRAIT.
 */
fun Context.getCreativeOrientation(): CreativeOrientation =
    if (getSystemOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
        CreativeOrientation.LANDSCAPE
    } else {
        CreativeOrientation.PORTRAIT
    }

package com.renbelix.crossdk.views.subviews

import android.content.Context
import android.util.AttributeSet
import android.widget.Button

/**
 * Get-app button of the ad layouts. It takes no taps itself, so a tap on it reaches the ad's own
 * click handling like a tap anywhere else on the ad.
 */
class XPButton(context: Context, attrs: AttributeSet?) : Button(context, attrs) {

    init {
        // View.setOnClickListener would make the button clickable again, so no listener may be set
        // on it.
        isClickable = false
    }
}

/*
 * Reports whether SDK initialisation succeeded or failed.
 */
package com.renbelix.crossdk.views.iviews

interface SdkInitViewCallback {

    fun onSdkInitSuccess()
    fun onSdkInitFailure()
}

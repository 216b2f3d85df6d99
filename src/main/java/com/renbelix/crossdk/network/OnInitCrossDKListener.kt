package com.renbelix.crossdk.network

/**
 * Receives the result of CrossDKConfig.Builder.setup.
 */
interface OnInitCrossDKListener {

    /**
     * ExampleActivity starts showing its ads from here.
     */
    fun onInitSuccess()

    fun onInitFailure(exception: Exception)
}

package com.renbelix.crossdk

import android.content.Context
import com.renbelix.crossdk.controller.CrossDKController
import com.renbelix.crossdk.network.OnInitCrossDKListener

/**
 * CrossDK config class which will be used by Publisher in order to provide appId, apiKey and userId.
 */
class CrossDKConfig {

    /**
     * Builder collecting the parameters used to set up CrossDK.
     */
    class Builder {

        private var apiKey: String? = null
        private var appId: String? = null
        private var userId: String? = null
        private var deviceId: String? = null

        /**
         * Empty constructor for builder; parameters are set with the builder methods.
         */
        constructor()

        /**
         * Constructor for builder.
         *
         * @param apiKey API key provided by CrossDK for identification
         * @param appId App id provided by CrossDK for identification
         */
        constructor(apiKey: String?, appId: String?) {
            // This constructor leaves userId and deviceId null until their setters are called.
            this.apiKey = apiKey
            this.appId = appId
        }

        /**
         * Constructor for builder.
         *
         * @param apiKey API key provided by CrossDK for identification
         * @param appId App id provided by CrossDK for identification
         * @param userId User id specific for every user publisher has
         */
        constructor(apiKey: String?, appId: String?, userId: String?) {
            // deviceId stays null here, so setup will look up the advertising ID unless deviceId
            // is set afterwards.
            this.apiKey = apiKey
            this.appId = appId
            this.userId = userId
        }

        /**
         * Sets the apiKey to send back to CrossDK.
         *
         * @param apiKey API key provided by CrossDK for identification
         */
        fun apiKey(apiKey: String?) = apply { this.apiKey = apiKey }

        /**
         * Sets the appId to send back to CrossDK.
         *
         * @param appId App id provided by CrossDK for identification
         */
        fun appId(appId: String?) = apply { this.appId = appId }

        /**
         * Sets the userId to send back to CrossDK.
         *
         * @param userId User id specific for every user publisher has
         */
        fun userId(userId: String?) = apply { this.userId = userId }

        /**
         * Sets the deviceId to send back to CrossDK for testing reasons.
         *
         * @param deviceId Device id retrieved using
         * Google Play Services "AdvertisingIdClient.Info.id"
         */
        fun deviceId(deviceId: String?) = apply { this.deviceId = deviceId }

        /**
         * Initialize CrossDK
         */
        fun setup(context: Context, listener: OnInitCrossDKListener) {
            // Fields are passed as they stand when setup runs, so later builder calls do not
            // affect an SDK already set up. A null or empty deviceId makes the controller look up
            // the advertising ID itself; any other value is taken as the device ID and puts the
            // SDK in testing mode.
            CrossDKController.initializeSdk(context, apiKey, appId, userId, deviceId, listener)
        }
    }

    /**
     * All logging which will be used by CrossDK.
     */
    object Setting {
        /**
         * Default log level is NONE
         */
        var logLevel = LOG.NONE
    }

    /**
     * All levels of logging for Logger.
     */
    enum class LOG {
        /**
         * Used to log verbose statements, for example about the flow of the application.
         */
        VERBOSE,

        /**
         * Used to log error when something in our flow goes wrong.
         */
        ERROR,

        /**
         * Used to disable the logging.
         */
        NONE
    }
}

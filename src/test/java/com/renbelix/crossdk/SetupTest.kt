package com.renbelix.crossdk

import android.util.Log
import com.renbelix.crossdk.network.Endpoints
import com.renbelix.crossdk.stubs.AdvertisingIdServiceStandIn
import com.renbelix.crossdk.views.CrossDKView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

class SetupTest : CrossDKTestBase() {

    @Test
    fun setupWithDeviceIdSucceedsInTestingMode() {
        setup(deviceId = "test-device")

        assertEquals(listOf("initSuccess"), calls)
        assertTrue(sdkLog().any { it.msg == "Testing mode: enabled" })
    }

    @Test
    fun setupWithoutDeviceIdReadsTheAdvertisingId() {
        AdvertisingIdServiceStandIn("ad-id-42", false).register(RuntimeEnvironment.getApplication())

        setup(deviceId = null)

        assertEquals(listOf("initSuccess"), calls)
        assertTrue(sdkLog().any { it.msg == "Device ID: ad-id-42" })
    }

    @Test
    fun advertisingIdThatCantBeUsedFailsSetup() {
        // No service registered: nothing answers the bind.
        setup(deviceId = null)
        assertEquals(listOf("initFailure"), calls)

        calls.clear()
        // The service is now reachable and gives an ID, but with limit-tracking on; setup must
        // still fail.
        AdvertisingIdServiceStandIn("ad-id-42", true).register(RuntimeEnvironment.getApplication())
        setup(deviceId = null)
        assertEquals(listOf("initFailure"), calls)
    }

    @Test
    fun adCanBeAskedForAsSoonAsSetupReturns() {
        // A first setup whose ad-ID service answers no ID leaves the SDK holding no ID.
        AdvertisingIdServiceStandIn(null, false).register(RuntimeEnvironment.getApplication())
        setup(deviceId = null)
        val banner = attach(CrossDKView(activity))

        // There is no wait between this second setup and `show`, so the banner is asked for the
        // moment setup returns.
        CrossDKConfig.Builder(API_KEY, APP_ID).deviceId("test-device").setup(activity, recorder)
        banner.show()

        waitUntil { banner.isShowing() }
    }

    @Test
    fun refusedOrUnreachableServerFailsSetup() {
        // Three failures in a row: no key, then a key that belongs to another app, then no server
        // at all. `calls` is not cleared, so the three initFailure entries pile up.
        setup(apiKey = null)
        assertTrue(sdkLog().any { it.msg == "API Key token is missing" })
        setup(apiKey = "someone-elses-key")
        assertTrue(sdkLog().any { it.msg == "API Key doesn't match with appID you set up" })
        server.stop()
        setup()

        assertEquals(listOf("initFailure", "initFailure", "initFailure"), calls)
    }

    @Test
    fun failedSetupReportsConfigurationErrorToAnExistingView() {
        val banner = attach(CrossDKView(activity))
        banner.setCrossDKContentCallback(recorder)

        // Setup fails after the view is attached, so the view must get configurationError and stay
        // hidden.
        setup(apiKey = "someone-elses-key")

        assertTrue("configurationError" in calls)
        assertTrue(!banner.isShowing())
    }

    @Test
    fun logLevelDecidesWhichLinesAreLogged() {
        // Runs one failing setup per log level and collects the set of Log priorities it produced.
        // The log and `calls` are cleared each round, so every set reflects only that level.
        val seen = CrossDKConfig.LOG.values().associateWith { level ->
            CrossDKConfig.Setting.logLevel = level
            ShadowLog.clear()
            calls.clear()
            setup(apiKey = "someone-elses-key")
            sdkLog().map { it.type }.toSet()
        }

        // VERBOSE passes both verbose and error lines, ERROR passes only errors, and NONE passes
        // nothing.
        assertEquals(setOf(Log.VERBOSE, Log.ERROR), seen[CrossDKConfig.LOG.VERBOSE])
        assertEquals(setOf(Log.ERROR), seen[CrossDKConfig.LOG.ERROR])
        assertEquals(emptySet<Int>(), seen[CrossDKConfig.LOG.NONE])
    }

    /**
     * Only this tag counts, so log lines from other sources do not affect the assertions.
     */
    private fun sdkLog() = ShadowLog.getLogsForTag("Renbelix-crossdk")
}

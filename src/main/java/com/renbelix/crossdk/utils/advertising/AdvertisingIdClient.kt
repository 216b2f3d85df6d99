/*
 * Looks up the advertising ID by binding to the advertising-ID service with an explicit intent,
 * waiting on a latch for the connection, then making two raw binder transactions for the ID and
 * the limit flag. Each transaction writes the interface token first and rethrows an exception sent
 * back in the reply. The connection is unbound on every path once binding has started, including a
 * timeout.
 */
package com.renbelix.crossdk.utils.advertising

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Parcel
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Reads the device's advertising ID and limit-tracking flag from Google Play services'
 * advertising-ID service: it binds to the service and asks the bound binder.
 */
object AdvertisingIdClient {

    data class AdInfo(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    private const val ACTION = "com.google.android.gms.ads.identifier.service.START"
    private const val SERVICE_PACKAGE = "com.google.android.gms"
    private const val DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService"
    /**
     * Transaction codes sent to the service for the two reads.
     */
    private const val TRANSACTION_GET_ID = IBinder.FIRST_CALL_TRANSACTION
    private const val TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED = IBinder.FIRST_CALL_TRANSACTION + 1
    /**
     * How long getAdvertisingIdInfo waits for the connection before throwing TimeoutException.
     */
    private const val BIND_TIMEOUT_SECONDS = 10L

    private class Connection : ServiceConnection {
        /**
         * Counted down once, on the first connection, which releases the waiting caller.
         */
        val connected = CountDownLatch(1)

        /**
         * Written on the thread that delivers the connection and read by the waiting caller.
         */
        @Volatile
        var binder: IBinder? = null

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            binder = service
            connected.countDown()
        }

        /**
         * A later disconnect is ignored; the binder already read is used as it stands.
         */
        override fun onServiceDisconnected(name: ComponentName?) {}
    }

    /**
     * Blocks until the service answers, so it must not run on the main thread, which delivers the
     * connection. Throws when the service can't be bound or asked.
     */
    fun getAdvertisingIdInfo(context: Context): AdInfo {
        val connection = Connection()
        val intent = Intent(ACTION).setPackage(SERVICE_PACKAGE)
        // When binding is refused the call throws before the try, so there is no unbind.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw IOException("Advertising ID service not available")
        }
        try {
            // await returns false when ten seconds pass without a connection.
            if (!connection.connected.await(BIND_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                throw TimeoutException("Advertising ID service did not connect")
            }
            // A connection that delivered a null binder is reported the same way as a refused
            // bind.
            val binder = connection.binder ?: throw IOException("Advertising ID service not available")
            val id = transact(binder, TRANSACTION_GET_ID, {}) { readString() }
            val isLimited = transact(binder, TRANSACTION_IS_LIMIT_AD_TRACKING_ENABLED, { writeInt(1) }) {
                readInt() != 0
            }
            return AdInfo(id, isLimited)
        } finally {
            // Runs after a timeout and after a failed transaction too, so the service is never
            // left bound.
            context.unbindService(connection)
        }
    }

    private fun <T> transact(binder: IBinder, code: Int, write: Parcel.() -> Unit, read: Parcel.() -> T): T {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            // The token comes first so the service can check which interface the call is for;
            // write adds the arguments after it.
            data.writeInterfaceToken(DESCRIPTOR)
            data.write()
            binder.transact(code, data, reply, 0)
            // Throws here if the service wrote an exception into the reply, before read is tried.
            reply.readException()
            return reply.read()
        } finally {
            // Both parcels go back to the pool even when the transaction throws.
            reply.recycle()
            data.recycle()
        }
    }
}

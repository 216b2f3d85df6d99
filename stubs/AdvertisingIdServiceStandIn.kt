/*
 * Stand-in for Google Play services' advertising-ID service on the device, which Robolectric does
 * not have: a Binder that answers the two transactions AdvertisingIdClient sends with the ID and
 * the limit-tracking flag given by whoever creates it.
 */
package com.renbelix.crossdk.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Binder
import android.os.Parcel
import org.robolectric.Shadows.shadowOf

class AdvertisingIdServiceStandIn(
    private val id: String?,
    private val isLimitAdTrackingEnabled: Boolean,
) : Binder() {

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        data.enforceInterface(DESCRIPTOR)
        when (code) {
            FIRST_CALL_TRANSACTION -> {
                reply?.writeNoException()
                reply?.writeString(id)
            }
            FIRST_CALL_TRANSACTION + 1 -> {
                reply?.writeNoException()
                reply?.writeInt(if (isLimitAdTrackingEnabled) 1 else 0)
            }
            else -> return super.onTransact(code, data, reply, flags)
        }
        return true
    }

    /** Makes Robolectric hand this binder to whoever binds the advertising-ID service intent. */
    fun register(application: Application) = apply {
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            Intent(ACTION).setPackage(PACKAGE),
            ComponentName(PACKAGE, SERVICE),
            this
        )
    }

    private companion object {
        const val ACTION = "com.google.android.gms.ads.identifier.service.START"
        const val PACKAGE = "com.google.android.gms"
        const val SERVICE = "com.google.android.gms.ads.identifier.service.AdvertisingIdService"
        const val DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService"
    }
}

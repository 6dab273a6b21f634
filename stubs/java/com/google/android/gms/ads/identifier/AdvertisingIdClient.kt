// Stand-in for Google Play services' AdvertisingIdClient, which no registry here serves. It has only
// what ConsentSignal.advertisingOptOut reaches by reflection, and reads the device's own settings
// (Settings.Secure "advertising_id" and "limit_ad_tracking"). It is on the test and example class
// paths only, never in the SDK's jar.
package com.google.android.gms.ads.identifier

import android.content.Context
import android.provider.Settings

class AdvertisingIdClient {
    class Info(val id: String?, val isLimitAdTrackingEnabled: Boolean)

    companion object {
        @JvmStatic
        fun getAdvertisingIdInfo(context: Context): Info {
            val resolver = context.contentResolver
            return Info(
                Settings.Secure.getString(resolver, "advertising_id"),
                Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) == 1,
            )
        }
    }
}

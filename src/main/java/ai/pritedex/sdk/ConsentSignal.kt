package ai.pritedex.sdk

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONObject

/**
 * Verifiable consent evidence forwarded by the host SDK. Never an auto-granted consent.
 *
 * @property gdprApplies Whether the GDPR applies
 * @property tcfString IAB TCF v2 consent string, non-empty and at most MAX_TCF_CHARS (4096) chars
 * @property usPrivacy US Privacy string, non-empty and at most MAX_US_PRIVACY_CHARS (64) chars
 * @property gpc Global Privacy Control signal
 * @property adTrackingLimited Whether the device's ad-tracking controls limit tracking
 */
data class ConsentSignal(
    val gdprApplies: Boolean? = null,
    val tcfString: String? = null,
    val usPrivacy: String? = null,
    val gpc: Boolean? = null,
    val adTrackingLimited: Boolean? = null,
) {
    companion object {
        private const val MAX_TCF_CHARS = 4096
        private const val MAX_US_PRIVACY_CHARS = 64
        private const val ZEROED_AD_ID = "00000000-0000-0000-0000-000000000000"
        private const val AD_ID_PERMISSION = "com.google.android.gms.permission.AD_ID"

        /**
         * Collects consent from a CMP that stores TCF prefs in the host app's default preferences
         * (<package>_preferences). Reads the standard IAB TCF keys (IABTCF_*). Returns null when
         * there is none to report.
         */
        fun fromCMP(context: Context): ConsentSignal? {
            // The host app's default preferences file, where the IABTCF_* keys are expected.
            val prefs = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
            return fromPreferences(prefs)
        }

        /**
         * Reads the IAB consent keys from [prefs]. Values of the wrong type or outside the allowed
         * length are dropped. Returns null when nothing usable is found.
         */
        internal fun fromPreferences(prefs: SharedPreferences): ConsentSignal? {
            val gdprApplies = try {
                // The contains check keeps a missing key as null (unknown) rather than false. Any
                // stored int other than 1 reads as false.
                if (prefs.contains("IABTCF_gdprApplies")) prefs.getInt("IABTCF_gdprApplies", 0) == 1 else null
            } catch (_: ClassCastException) { null }
            val tcfString = try {
                // Empty strings and strings over 4096 chars count as absent.
                prefs.getString("IABTCF_TCString", null)
                    ?.takeIf { it.isNotEmpty() && it.length <= MAX_TCF_CHARS }
            } catch (_: ClassCastException) { null }
            val usPrivacy = try {
                prefs.getString("IABUSPrivacy_String", null)
                    ?.takeIf { it.isNotEmpty() && it.length <= MAX_US_PRIVACY_CHARS }
            } catch (_: ClassCastException) { null }
            // gpc is never read from preferences, so it is always null here.
            val signal = ConsentSignal(gdprApplies, tcfString, usPrivacy)
            // Returns null rather than an all-null signal.
            return if (signal.isEmpty()) null else signal
        }

        /**
         * Resolves Advertising-tracking opt-out from the user's ad-ID controls: false = opted in,
         * true = opted out, null = unknown / treat as untrusted. null for no Google Play services, revoked
         * AD_ID permission, or any lookup failure: the call may block or throw, so every caller off
         * the main thread, treating null as untrusted.
         */
        internal fun advertisingOptOut(context: Context): Boolean? {
            // see if the AD id is valid and granted. else null
            return try {
                // From API 33 (TIRAMISU), a missing AD_ID grant is reported as unknown without
                // querying the ID.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    context.packageManager.checkPermission(AD_ID_PERMISSION, context.packageName) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    return null
                }
                // Reflection keeps Play services optional. If the class is missing, the throw is
                // caught below and the result is null.
                val client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                val info = client.getMethod("getAdvertisingIdInfo", Context::class.java).invoke(null, context) ?: return null
                val limited = info.javaClass.getMethod("isLimitAdTrackingEnabled").invoke(info) as? Boolean
                val id = info.javaClass.getMethod("getId").invoke(info) as? String
                // Order matters: a true limit flag wins, then an empty or all-zero ID counts as
                // opted out even when the flag is false. A real ID with an unreadable flag stays
                // null.
                when {
                    // user tracking is explicitly limited
                    limited == true -> true
                    // the id is empty or zeroed
                    id != null && (id.isEmpty() || id == ZEROED_AD_ID) -> true
                    // an ad id was provided, limited is false
                    limited == false -> false
                    else -> null
                }
            } catch (_: Throwable) {
                // any failure means unknown
                null
            }
        }
    }

    /**
     * Only non-null fields are written, so unknown values are absent keys, not JSON nulls.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            gdprApplies?.let { put("gdprApplies", it) }
            tcfString?.let { put("tcfString", it) }
            usPrivacy?.let { put("usPrivacy", it) }
            gpc?.let { put("gpc", it) }
            adTrackingLimited?.let { put("adTrackingLimited", it) }
        }
    }

    fun isEmpty(): Boolean = gdprApplies == null && tcfString == null && usPrivacy == null && gpc == null &&
        adTrackingLimited == null
}

/*
 * Checks how getAds assembles the request's consent object from a caller-supplied ConsentSignal,
 * the CMP values in shared preferences and the device's ad-tracking settings, and tests
 * ConsentSignal's readers on their own. sentConsent builds a fresh Gravity for each call, so every
 * call sees the preference and settings values written so far in the same test. The steps within
 * each test therefore build on one another in order.
 */
package ai.pritedex.sdk

import ai.pritedex.sdk.models.Message
import android.app.Application
import android.content.Context
import android.provider.Settings
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConsentSignalTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The tests expect getAds to read CMP values from this file, so each commit() here changes
     * what the next sentConsent call sends; commit is synchronous, so the values are in place
     * before the request.
     */
    private val prefs = app.getSharedPreferences("ai.pritedex.sdk_preferences", Context.MODE_PRIVATE)
    private val server = MockWebServer().apply { start() }

    @After
    fun stop() = server.shutdown()

    /** The consent object that getAds sends, or null when the request has none. */
    private fun sentConsent(consent: ConsentSignal? = null, readCMP: Boolean = true, honorLimit: Boolean = true): String? {
        val gravity = Gravity(app, apiUrl = server.url("/ad").toString(), readCMPConsent = readCMP, honorAdTrackingLimit = honorLimit)
        server.enqueue(MockResponse().setBody("[]"))
        runBlocking { gravity.getAds(listOf(Message("user", "hi")), "s", placements = emptyList(), consent = consent) }
        // Blocks until the queued request arrives. Comparing toString output relies on Android's
        // org.json keeping keys in insertion order, so the expected strings also pin the order in
        // which the consent fields are written.
        return JSONObject(server.takeRequest().body.readUtf8()).optJSONObject("consent")?.toString()
    }

    private fun adId(id: String?, limited: Int) {
        Settings.Secure.putString(app.contentResolver, "advertising_id", id)
        Settings.Secure.putInt(app.contentResolver, "limit_ad_tracking", limited)
    }

    @Test
    fun callerSignalWinsOverCmpAndEmptySignalSendsNothing() {
        prefs.edit().putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "CPcmp").commit()
        // The caller's signal replaces the CMP values entirely, so no tcfString appears even
        // though one is stored; without a caller signal the stored int 1 reads as gdprApplies
        // true.
        assertEquals("""{"gdprApplies":false,"usPrivacy":"1YNN","gpc":true}""",
            sentConsent(ConsentSignal(gdprApplies = false, usPrivacy = "1YNN", gpc = true)))
        assertEquals("""{"gdprApplies":true,"tcfString":"CPcmp"}""", sentConsent())
        assertNull(sentConsent(readCMP = false))
        // An empty ConsentSignal is treated like none, and no consent key is sent.
        assertNull(sentConsent(ConsentSignal(), readCMP = false))
    }

    @Test
    fun deviceAdTrackingOptOutSendsAdTrackingLimited() {
        adId("38400000-8cf0-11bd-b23e-10b96e40000d", limited = 1)
        assertEquals("""{"adTrackingLimited":true}""", sentConsent())
        prefs.edit().putString("IABUSPrivacy_String", "1YYN").commit()
        // Preference and device values merge: usPrivacy comes from the preference and
        // adTrackingLimited from the limit flag. honorLimit=false then drops only the flag.
        assertEquals("""{"usPrivacy":"1YYN","adTrackingLimited":true}""", sentConsent())
        assertEquals("""{"usPrivacy":"1YYN"}""", sentConsent(honorLimit = false))
        adId("00000000-0000-0000-0000-000000000000", limited = 0)
        assertEquals("""{"gpc":true,"adTrackingLimited":true}""", sentConsent(ConsentSignal(gpc = true)))
    }

    @Test
    fun advertisingOptOutReadsLimitFlagIdAndPermission() {
        adId("38400000-8cf0-11bd-b23e-10b96e40000d", limited = 0)
        assertEquals(false, ConsentSignal.advertisingOptOut(app))
        adId("", limited = 0)
        assertEquals(true, ConsentSignal.advertisingOptOut(app))
        adId(null, limited = 1)
        assertEquals(true, ConsentSignal.advertisingOptOut(app))
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        info.requestedPermissions = info.requestedPermissions!!.filter { it != "com.google.android.gms.permission.AD_ID" }.toTypedArray()
        // With the advertising-ID permission removed from the package's requested permissions, the
        // opt-out comes back null rather than true or false.
        assertNull(ConsentSignal.advertisingOptOut(app))
    }

    @Test
    fun preferencesDropWrongTypesAndOutOfRangeStrings() {
        assertNull(ConsentSignal.fromCMP(app))
        // Wrongly typed values are dropped rather than converted, which leaves nothing and so
        // null.
        prefs.edit().putString("IABTCF_gdprApplies", "1").putInt("IABTCF_TCString", 5).putString("IABUSPrivacy_String", "").commit()
        assertNull(ConsentSignal.fromPreferences(prefs))
        prefs.edit().putInt("IABTCF_gdprApplies", 2).putString("IABTCF_TCString", "C".repeat(4097))
            .putString("IABUSPrivacy_String", "1".repeat(64)).commit()
        // gdprApplies 2 reads as false. tcfString and usPrivacy have inclusive length caps of 4096
        // and 64, so the 4097-character string is dropped while the 64-character one is kept, and
        // the next step flips which one survives.
        assertEquals(ConsentSignal(gdprApplies = false, usPrivacy = "1".repeat(64)), ConsentSignal.fromPreferences(prefs))
        prefs.edit().putString("IABTCF_TCString", "C".repeat(4096)).putString("IABUSPrivacy_String", "1".repeat(65)).commit()
        assertEquals(ConsentSignal(gdprApplies = false, tcfString = "C".repeat(4096)), ConsentSignal.fromPreferences(prefs))
        // An explicit false is still a value, so the signal is not empty.
        assertFalse(ConsentSignal(adTrackingLimited = false).isEmpty())
    }
}

/*
 * Requests ads over HTTP, sends impression and feedback calls, opens click URLs, and adds consent
 * and device ad-tracking state to each request. getAds runs on the IO dispatcher. It first reads
 * the cached ad-tracking opt-out, which is refreshed through one shared background lookup when
 * older than the TTL. It then builds a JSON body from messages, placements, user, device context
 * and the resolved consent, posts it synchronously and maps the reply into an AdResult. The lookup
 * coroutine and callers share the opt-out cache through volatile fields. Impression and feedback
 * calls are fire-and-forget on OkHttp's async queue.
 */
package ai.pritedex.sdk

import ai.pritedex.sdk.models.AdResponse
import ai.pritedex.sdk.models.AdResult
import ai.pritedex.sdk.models.Message
import ai.pritedex.sdk.models.Placement
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** Cached opt-out result ttl */
private const val AD_TRACKING_OPT_OUT_TTL_MS = 60_000L

/** Bounded wait for an ad-tracking lookup. */
private const val AD_TRACKING_LOOKUP_WAIT_MS = 1_000L

/**
 * timeoutSeconds applies to connect, read and write separately. The per-call production and
 * relevancy arguments of getAds override the values set here.
 */
class Gravity(
    context: Context,
    val apiKey: String = System.getenv("GRAVITY_API_KEY") ?: "",
    val apiUrl: String = "https://server.adservice.example/api/v1/ad",
    val feedbackUrl: String = "https://platform.adservice.example/ad-feedback",
    timeoutSeconds: Long = 3,
    val production: Boolean = false,
    val relevancy: Double = 0.2,
    val excludedTopics: List<String>? = null,
    // When the caller passes no ConsentSignal, read one from the CMP.
    val readCMPConsent: Boolean = true,
    // Honor the device's limit-ad-tracking setting: when the user has opted out,
    // consent.adTrackingLimited is sent as true.
    val honorAdTrackingLimit: Boolean = true,
) {
    // Own scope for the background advertising-ID lookup.
    private val appContext: Context = context.applicationContext
    /**
     * With a SupervisorJob, a failed lookup does not cancel the scope, so later lookups can still
     * start.
     */
    private val sdkScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Cached limit-ad-tracking state; null while unknown.
    @Volatile private var advertisingOptOutValue: Boolean? = null
    /**
     * Starts at 0, so the first advertisingOptOut call finds the cache stale. The field is only
     * set when a lookup finishes.
     */
    @Volatile private var advertisingOptOutFetchedAtMs: Long = 0
    /**
     * Holds the latest lookup so that concurrent callers share it while it is still active.
     */
    @Volatile private var advertisingOptOutLookup: Deferred<Boolean?>? = null
    /**
     * Set once, so only the first caller that finds no cached value ever blocks on the lookup.
     */
    @Volatile private var advertisingOptOutWaitPaid: Boolean = false

    /**
     * The init block must stay after appContext and sdkScope, because property initializers run in
     * order and the lookup uses both. Starting the lookup here lets the value be ready before the
     * first getAds.
     */
    init {
        if (honorAdTrackingLimit) refreshAdvertisingOptOut()
    }

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .writeTimeout(timeoutSeconds, TimeUnit.SECONDS)
        .build()

    /**
     * Locking on the instance makes sure at most one lookup is in flight. An active lookup is
     * reused, and a finished one is replaced.
     */
    private fun refreshAdvertisingOptOut(): Deferred<Boolean?> = synchronized(this) {
        val existing = advertisingOptOutLookup
        if (existing != null && existing.isActive) return@synchronized existing

        val lookup = sdkScope.async {
            val value = ConsentSignal.advertisingOptOut(appContext)
            // A null reading doesn't overwrite an earlier known value.
            if (value != null || advertisingOptOutValue == null) {
                advertisingOptOutValue = value
            }
            // The time is recorded even when the result is null, so a failed lookup also waits out
            // the TTL before the next retry.
            advertisingOptOutFetchedAtMs = System.currentTimeMillis()
            value
        }
        advertisingOptOutLookup = lookup
        lookup
    }

    /**
     * Returns the cached opt-out or null. It never throws for a slow lookup, because the wait is
     * bounded.
     */
    private suspend fun advertisingOptOut(): Boolean? {
        if (!honorAdTrackingLimit) return null
        // For example, a fetch at 10,000 ms read at 75,000 ms gives an age of 65,000, which is
        // above 60,000, so a refresh starts. While the first lookup is still running, the fetch
        // time is still 0, so every call lands here and gets the same active lookup back.
        val ageMs = System.currentTimeMillis() - advertisingOptOutFetchedAtMs
        // Refresh when the cached value is older than 60s.
        if (ageMs > AD_TRACKING_OPT_OUT_TTL_MS) {
            val lookup = refreshAdvertisingOptOut()
            // With no cached value yet, wait once for at most a second; later
            // stale lookups finish in the background.
            if (advertisingOptOutValue == null && !advertisingOptOutWaitPaid) {
                advertisingOptOutWaitPaid = true
                // If the wait times out, the result is discarded. The answer is always read from
                // the cached field, which the lookup may fill in later.
                withTimeoutOrNull(AD_TRACKING_LOOKUP_WAIT_MS) { lookup.await() }
            }
        }
        return advertisingOptOutValue
    }

    suspend fun getAds(
        messages: List<Message>,
        sessionId: String,
        userId: String = "anonymous",
        placements: List<Placement>,
        userIP: String? = null,
        hashedIdentity: HashedIdentity? = null,
        extraUserFields: Map<String, String>? = null,
        extraDeviceFields: Map<String, Any?>? = null,
        production: Boolean? = null,
        relevancy: Double? = null,
        consent: ConsentSignal? = null,
    ): AdResult = withContext(Dispatchers.IO) {
        // The opt-out is resolved before the timer starts, so any wait for the lookup is not
        // counted in the reported latency.
        val deviceOptOut = advertisingOptOut()
        val start = System.currentTimeMillis()
        try {
            val body = buildRequestBody(
                messages, sessionId, userId, placements, userIP,
                hashedIdentity, extraUserFields, extraDeviceFields, production, relevancy,
                consent, deviceOptOut,
            )
            val request = Request.Builder()
                .url(apiUrl)
                .addHeader("Authorization", "Bearer $apiKey")
                .addHeader("Content-Type", "application/json")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // This is a blocking call, which is why the whole method runs on the IO dispatcher.
            val response = httpClient.newCall(request).execute()
            val elapsed = System.currentTimeMillis() - start
            // A 204 means there are no ads. The body is never read, so the response is closed
            // here.
            if (response.code == 204) {
                response.close()
                return@withContext AdResult(emptyList(), 204, elapsed)
            }
            // use closes the response. A missing body is parsed as an empty array, and a body that
            // is not a JSON array throws into the catch below.
            val text = response.use { it.body?.string() ?: "[]" }
            val ads = AdResponse.listFromJson(JSONArray(text))
            AdResult(ads, response.code, elapsed)
        } catch (e: Exception) {
            val elapsed = System.currentTimeMillis() - start
            // Status 0 marks a failure, and the exception message is kept for the caller.
            AdResult(emptyList(), 0, elapsed, e.message)
        }
    }

    /**
     * Ads without an impression URL are skipped. Results and failures are ignored.
     */
    fun trackImpression(ad: AdResponse) {
        val url = ad.impUrl ?: return
        val request = Request.Builder().url(url).build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) { response.close() }
        })
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-Activity context. If no app
     * can handle the URL, the error is swallowed.
     */
    fun handleClick(context: Context, ad: AdResponse) {
        val url = ad.clickUrl ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (_: Exception) { /* no activity available */ }
    }

    /**
     * Sends the key as an X-API-Key header, unlike the Bearer header used in getAds. A missing
     * impUrl is sent as an empty string.
     */
    fun sendFeedback(
        sessionId: String,
        ad: AdResponse,
        sentiment: Sentiment,
        reasons: List<String>? = null,
        comment: String? = null,
        userId: String? = null,
    ) {
        val body = JSONObject().apply {
            put("sessionId", sessionId)
            put("impUrl", ad.impUrl ?: "")
            put("sentiment", sentiment.value)
            reasons?.let { put("reasons", JSONArray(it)) }
            comment?.let { put("comment", it) }
            userId?.let { put("userId", it) }
            ad.placement?.let { put("placement", it) }
            ad.placementId?.let { put("placementId", it) }
        }

        val request = Request.Builder()
            .url(feedbackUrl)
            .addHeader("X-API-Key", apiKey)
            .addHeader("Content-Type", "application/json")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        httpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}
            override fun onResponse(call: Call, response: Response) { response.close() }
        })
    }

    enum class Sentiment(val value: String) {
        THUMBS_UP("thumbs_up"),
        THUMBS_DOWN("thumbs_down")
    }

    // --- Internal ---

    private fun buildRequestBody(
        messages: List<Message>,
        sessionId: String,
        userId: String,
        placements: List<Placement>,
        userIP: String?,
        hashedIdentity: HashedIdentity?,
        extraUserFields: Map<String, String>?,
        extraDeviceFields: Map<String, Any?>?,
        production: Boolean?,
        relevancy: Double?,
        consent: ConsentSignal? = null,
        deviceOptOut: Boolean? = null,
    ): JSONObject {
        // Only the last two messages are sent.
        val validMessages = messages
            .mapNotNull { it.toJson() }
            .takeLast(2)

        // Extra fields are added after the fixed keys, so a matching name such as "id" replaces
        // the built-in value.
        val user = JSONObject().apply {
            put("id", userId)
            userIP?.let { put("ip", it) }
            hashedIdentity?.emailHash?.let { put("email_hash", it) }
            hashedIdentity?.hashedPhone?.let { put("hashed_phone", it) }
            for ((key, value) in extraUserFields.orEmpty()) put(key, value)
        }

        // Extra device fields likewise replace collected keys that have the same name.
        val device = DeviceContext.collect(appContext).apply {
            userIP?.let { put("ip", it) }
            for ((key, value) in extraDeviceFields.orEmpty()) put(key, value)
        }

        return JSONObject().apply {
            // Each message's JSON is re-parsed from its string form before it goes into the array.
            put("messages", JSONArray(validMessages.map { JSONObject(it.toString()) }))
            put("sessionId", sessionId)
            put("placements", JSONArray(placements.map { it.toJson() }))
            put("user", user)
            put("device", device)
            put("relevancy", relevancy ?: this@Gravity.relevancy)
            put("specCapabilities", "psp1")
            // testAd is the inverse of production.
            put("testAd", if (production != null) !production else !this@Gravity.production)
            this@Gravity.excludedTopics?.let { put("excludedTopics", JSONArray(it)) }

            // Caller's consent, else the CMP's; a device opt-out forces
            // adTrackingLimited=true.
            var finalSignal = consent
                ?: (if (readCMPConsent) ConsentSignal.fromCMP(appContext) else null)
            // For example, with no caller consent, CMP reading off and an opted-out device, the
            // signal becomes ConsentSignal(adTrackingLimited=true).
            if (deviceOptOut == true) {
                finalSignal = (finalSignal ?: ConsentSignal()).copy(adTrackingLimited = true)
            }

            // A signal with every field null is left out, so no empty consent object is sent.
            if (finalSignal != null && !finalSignal.isEmpty()) {
                put("consent", finalSignal.toJson())
            }
        }
    }
}

package ai.pritedex.sdk

/** Cached opt-out result ttl */
private const val AD_TRACKING_OPT_OUT_TTL_MS = 60_000L

/** Bounded wait for an ad-tracking lookup. */
private const val AD_TRACKING_LOOKUP_WAIT_MS = 1_000L

/*
 * Groups ads with a status, elapsed milliseconds and an optional error; EMPTY holds no ads and
 * zeros.
 */
package ai.pritedex.sdk.models

data class AdResult(
    val ads: List<AdResponse>,
    val status: Int,
    val elapsedMs: Long,
    val error: String? = null,
) {
    companion object {
        val EMPTY = AdResult(ads = emptyList(), status = 0, elapsedMs = 0)
    }
}

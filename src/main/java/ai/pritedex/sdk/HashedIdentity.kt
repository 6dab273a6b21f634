package ai.pritedex.sdk

/**
 * Already-hashed user identity.
 *
 * @property emailHash SHA-256 hex of the trimmed, lowercased email
 * @property hashedPhone SHA-256 hex of the phone number's digits
 */
data class HashedIdentity(
    val emailHash: String? = null,
    val hashedPhone: String? = null,
)

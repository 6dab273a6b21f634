package ai.pritedex.sdk

import java.security.MessageDigest
import java.util.Locale

// hashPII trims and lowercases the email, strips non-digits from the phone, and
// SHA-256-hexes each non-empty result so callers can pass raw values.
fun hashPII(
    email: String? = null,
    phone: String? = null,
): HashedIdentity {
    val hashedEmail = email
        ?.trim()
        ?.lowercase(Locale.ROOT)
        ?.takeIf { it.isNotEmpty() }
        ?.let { sha256Hex(it) }
    // For example, "+1 (555) 010-0000" hashes "15550100000".
    val hashedPhone = phone
        ?.filter(Char::isDigit)
        ?.takeIf { it.isNotEmpty() }
        ?.let { sha256Hex(it) }
    return HashedIdentity(emailHash = hashedEmail, hashedPhone = hashedPhone)
}

private fun sha256Hex(input: String): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
    // Two lowercase hex chars per byte, so 64 chars.
    return digest.joinToString("") { "%02x".format(it) }
}

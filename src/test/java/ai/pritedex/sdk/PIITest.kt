/*
 * Pins how hashPII normalises input before SHA-256: the email is trimmed and lower-cased, the
 * phone is reduced to its digits, and input left with nothing to hash gives null.
 */
package ai.pritedex.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PIITest {
    @Test
    fun hashesTrimmedLowercasedEmailAndPhoneDigits() {
        val identity = hashPII(email = "  Jane.Doe@Example.COM ", phone = "+1 (555) 010-0000")
        // SHA-256 of "jane.doe@example.com" and of "15550100000"
        assertEquals("86e0b9e56c17cc4d12387e1949b85053fbe73bc3ce5a1188713a9d300cc6133d", identity.emailHash)
        assertEquals("875183d38a44284718401cc7de026a3cbc480bdbd2b2b31ac9508bb792957d6e", identity.hashedPhone)
    }

    @Test
    fun blankEmailAndDigitlessPhoneGiveNoHash() {
        val identity = hashPII(email = "   ", phone = "n/a")
        assertNull(identity.emailHash)
        assertNull(identity.hashedPhone)
    }
}

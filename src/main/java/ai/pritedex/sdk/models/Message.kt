/*
 * Wraps one chat message as a role and content pair and builds its JSON object form.
 */
package ai.pritedex.sdk.models

import org.json.JSONObject

data class Message(val role: String, val content: String) {
    // Messages with an unrecognized role are not serialized.
    fun toJson(): JSONObject? {
        if (role !in VALID_ROLES) return null
        return JSONObject().apply {
            put("role", role)
            put("content", content)
        }
    }

    companion object {
        /**
         * Role matching is exact and case-sensitive, so "User" yields null.
         */
        private val VALID_ROLES = setOf("user", "assistant", "system", "developer", "model")
    }
}

/*
 * Holds two flags read from JSON, email and phone, each false when its key is missing.
 */
package ai.pritedex.sdk.models

import org.json.JSONObject

data class LeadFormPrefill(
    val email: Boolean = false,
    val phone: Boolean = false,
) {
    companion object {
        fun fromJson(json: JSONObject): LeadFormPrefill {
            return LeadFormPrefill(
                email = json.optBoolean("email", false),
                phone = json.optBoolean("phone", false),
            )
        }
    }
}

/*
 * Builds an immutable lead form description from a JSON object. Form fields are parsed one by one
 * through LeadFormField.fromJson, and an optional prefill block is parsed through
 * LeadFormPrefill.fromJson; the other values are read directly as strings.
 */
package ai.pritedex.sdk.models

import org.json.JSONObject

data class LeadFormConfig(
    val fields: List<LeadFormField>,
    val submitUrl: String,
    val headline: String? = null,
    val description: String? = null,
    val ctaText: String? = null,
    val successMessage: String? = null,
    val privacyText: String? = null,
    val consentText: String? = null,
    val successRedirectUrl: String? = null,
    val display: String? = null,
    val prefill: LeadFormPrefill? = null,
) {
    companion object {
        fun fromJson(json: JSONObject): LeadFormConfig {
            // A missing "fields" array gives an empty list. Every element must be a JSON object,
            // or getJSONObject throws JSONException and the whole parse fails.
            val fieldsArray = json.optJSONArray("fields")
            val fields = fieldsArray?.let { arr ->
                (0 until arr.length()).map { LeadFormField.fromJson(arr.getJSONObject(it)) }
            } ?: emptyList()
            // submitUrl is never null, because a missing key gives an empty string, while the
            // optional texts below fall back to null.
            return LeadFormConfig(
                fields = fields,
                submitUrl = json.optString("submit_url", ""),
                headline = json.optString("headline", null),
                description = json.optString("description", null),
                ctaText = json.optString("cta_text", null),
                successMessage = json.optString("success_message", null),
                privacyText = json.optString("privacy_text", null),
                consentText = json.optString("consent_text", null),
                successRedirectUrl = json.optString("success_redirect_url", null),
                display = json.optString("display", null),
                prefill = json.optJSONObject("prefill")?.let { LeadFormPrefill.fromJson(it) },
            )
        }
    }
}

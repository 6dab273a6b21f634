/*
 * Parses one form field from JSON; name, label, type and required are never null, since missing
 * keys give an empty string, "text" or false.
 */
package ai.pritedex.sdk.models

import org.json.JSONObject

data class LeadFormField(
    val name: String,
    val label: String,
    val type: String,
    val required: Boolean,
    val placeholder: String? = null,
    val options: List<String>? = null,
) {
    companion object {
        fun fromJson(json: JSONObject): LeadFormField {
            val optionsArray = json.optJSONArray("options")
            // Null, not an empty list, when "options" is missing; a present but empty array gives
            // an empty list.
            val options = optionsArray?.let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            }
            return LeadFormField(
                name = json.optString("name", ""),
                label = json.optString("label", ""),
                type = json.optString("type", "text"),
                required = json.optBoolean("required", false),
                placeholder = json.optString("placeholder", null),
                options = options,
            )
        }
    }
}

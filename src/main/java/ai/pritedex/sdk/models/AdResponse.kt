/*
 * Parses ad payloads from org.json objects into immutable AdResponse values. String fields go
 * through nullableString, so absent, JSON-null and empty values all become null. The composition
 * and renderer_spec objects are kept as raw JSONObject, and leadForm is passed to
 * LeadFormConfig.fromJson. Several keys are read in snake_case (placement_id, experiment_id,
 * composition_id, renderer_key, composition_mode, renderer_spec) while the rest are camelCase, so
 * a property name does not always match its JSON key.
 */
package ai.pritedex.sdk.models

import org.json.JSONArray
import org.json.JSONObject

data class AdResponse(
    val adText: String? = null,
    val title: String? = null,
    val brandName: String? = null,
    val cta: String? = null,
    val url: String? = null,
    val favicon: String? = null,
    val clickUrl: String? = null,
    val impUrl: String? = null,
    val placement: String? = null,
    val placementId: String? = null,
    val campaignId: String? = null,
    val variant: String? = null,
    val experimentId: String? = null,
    val compositionId: String? = null,
    val rendererKey: String? = null,
    val compositionMode: String? = null,
    val composition: JSONObject? = null,
    val leadForm: LeadFormConfig? = null,
    val rendererSpec: JSONObject? = null,
) {
    companion object {
        /**
         * Every field is optional: an object with none of these keys yields an AdResponse with
         * every field null, and optJSONObject also gives null when the value is present but not an
         * object.
         */
        fun fromJson(json: JSONObject): AdResponse = AdResponse(
            adText = json.nullableString("adText"),
            title = json.nullableString("title"),
            brandName = json.nullableString("brandName"),
            cta = json.nullableString("cta"),
            url = json.nullableString("url"),
            favicon = json.nullableString("favicon"),
            clickUrl = json.nullableString("clickUrl"),
            impUrl = json.nullableString("impUrl"),
            placement = json.nullableString("placement"),
            placementId = json.nullableString("placement_id"),
            campaignId = json.nullableString("campaignId"),
            variant = json.nullableString("variant"),
            experimentId = json.nullableString("experiment_id"),
            compositionId = json.nullableString("composition_id"),
            rendererKey = json.nullableString("renderer_key"),
            compositionMode = json.nullableString("composition_mode"),
            composition = json.optJSONObject("composition"),
            leadForm = json.optJSONObject("leadForm")?.let { LeadFormConfig.fromJson(it) },
            rendererSpec = json.optJSONObject("renderer_spec"),
        )

        /**
         * Elements are read in index order, so an empty array gives an empty list; getJSONObject
         * throws JSONException if any element is not an object.
         */
        fun listFromJson(jsonArray: JSONArray): List<AdResponse> =
            (0 until jsonArray.length()).map { fromJson(jsonArray.getJSONObject(it)) }
    }
}

// Missing, JSON null and empty values all map to null.
private fun JSONObject.nullableString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

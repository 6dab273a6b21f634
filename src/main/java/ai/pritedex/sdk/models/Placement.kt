/*
 * Pairs a position name with an id and serializes them to JSON under the keys placement and
 * placement_id.
 */
package ai.pritedex.sdk.models

import org.json.JSONObject

data class Placement(val placement: String, val placementId: String) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("placement", placement)
            put("placement_id", placementId)
        }
    }

    companion object {
        /**
         * Each factory fixes the position name, and the id defaults to "main".
         */
        fun belowResponse(id: String = "main") = Placement("below_response", id)
        fun inlineResponse(id: String = "main") = Placement("inline_response", id)
        fun aboveResponse(id: String = "main") = Placement("above_response", id)
    }
}

/*
 * Checks that AdResponse.listFromJson reads snake_case and camelCase keys alike and turns empty
 * strings, JSON null and wrongly typed nested values into null. It also checks that lead-form
 * defaults are filled in, and that one non-object entry makes the whole parse throw.
 */
package ai.pritedex.sdk.models

import org.json.JSONArray
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AdResponseTest {
    @Test
    fun parsesAdListWithMixedKeysAndLeadForm() {
        val ads = AdResponse.listFromJson(
            JSONArray(
                """[{"adText":"Body","title":"","brandName":null,"placement_id":"main","experiment_id":"e1",
                "renderer_spec":{"root":{"type":"box"}},"composition":"not an object",
                "leadForm":{"submit_url":"https://x.example/lead","headline":"Join","prefill":{"email":true},
                  "fields":[{"name":"email","label":"Email","type":"email","required":true},
                            {"name":"size","options":["S","M"]}]}},
                {}]""",
            ),
        )
        // The empty object still yields an ad, one equal to AdResponse() with every default.
        assertEquals(2, ads.size)
        val ad = ads[0]
        assertEquals("Body", ad.adText)
        assertNull(ad.title)
        assertNull(ad.brandName)
        assertEquals("main", ad.placementId)
        assertEquals("e1", ad.experimentId)
        assertEquals("box", ad.rendererSpec!!.getJSONObject("root").getString("type"))
        assertNull(ad.composition)
        val form = ad.leadForm!!
        assertEquals("https://x.example/lead", form.submitUrl)
        assertEquals("Join", form.headline)
        assertNull(form.ctaText)
        assertEquals(LeadFormPrefill(email = true, phone = false), form.prefill)
        assertEquals(LeadFormField("email", "Email", "email", true), form.fields[0])
        // A field with no label, type or required flag gets "", "text" and false, and its options
        // are kept in order.
        assertEquals(LeadFormField("size", "", "text", false, options = listOf("S", "M")), form.fields[1])
        assertEquals(AdResponse(), ads[1])
    }

    @Test(expected = JSONException::class)
    fun oneNonObjectEntryFailsTheWholeList() {
        // The number 3 is not an object, so the call throws JSONException and returns no partial
        // list.
        AdResponse.listFromJson(JSONArray("""[{"title":"ok"}, 3]"""))
    }
}

/*
 * Tests SpecContract.parse, SpecValidator.validate, the disclosure, content and link checks, and
 * ResolvedStyle, all on specs written as JSON text. spec wraps a root node in a document with a
 * version and asserts that it parses. box builds a box node around children given as JSON strings,
 * so trees are assembled by string nesting. Most tests compare exact error lists, booleans or
 * resolved values for small fragments.
 */
package ai.pritedex.sdk.spec

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SpecContractTest {
    /**
     * Stands in for the ad's field values: the check helpers look names up here, and any name not
     * listed, such as adText or url, resolves to null.
     */
    private val fields = mapOf("title" to "Run faster", "cta" to "Shop now", "brandName" to "Acme")

    private fun spec(root: String, version: String = "1") =
        SpecContract.parse(JSONObject("""{"version":$version,"root":$root}"""))!!

    /**
     * The dollar sign is inserted through a Char because a bare dollar starts a template in Kotlin
     * raw strings; the default style sets the card background token.
     */
    private fun box(vararg children: String, style: String = """{"background":"${'$'}card"}""") =
        """{"type":"box","style":$style,"children":[${children.joinToString(",")}]}"""

    @Test
    fun conformantSpecParsesValidatesAndRenders() {
        val spec = spec(
            box(
                """{"type":"text","text":"Sponsored","style":{"fontSize":"10px","color":"${'$'}muted-foreground"}}""",
                """{"type":"text","bind":"title","style":{"fontSize":"16px","fontWeight":600}}""",
                """{"type":"image","bind":"favicon","style":{"width":"16px","height":"16px"}}""",
                """{"type":"link","href":"https://www.pritedex.ai/offer","children":[{"type":"text","bind":"cta"}]}""",
                style = """{"direction":"column","gap":"8px","padding":"12px","background":"${'$'}card","borderRadius":"${'$'}radius"}""",
            ),
        )
        assertEquals(4, spec.root.children.size)
        assertEquals("title", spec.root.children[1].bind)
        assertEquals(SpecValidationResult(true, true, emptyList()), SpecValidator.validate(spec))
        assertTrue(SpecContract.hasDisclosure(spec))
        assertTrue(SpecContract.producesContent(spec) { fields[it] })
        assertTrue(SpecContract.hasLink(spec) { fields[it] })
        assertFalse(SpecContract.hasLink(spec) { null })
    }

    @Test
    fun parseReadsVersionNameAndRejectsMalformedTrees() {
        // An empty name reads as null while empty text stays "", a style entry whose value is JSON
        // null is dropped, and a missing version defaults to 1.
        val plain = SpecContract.parse(JSONObject("""{"name":"","root":{"type":"text","text":"","style":{"color":null}}}"""))!!
        assertEquals(1, plain.version)
        assertNull(plain.name)
        assertEquals("", plain.root.text)
        assertTrue(plain.root.style.isEmpty())
        assertEquals(1, spec("{}", version = "1.0").version)
        // Only the number 1 is supported: 1.0 reads as 1, while 2 and the string "1" both become
        // -1.
        assertEquals(-1, spec("{}", version = "2").version)
        assertEquals(-1, spec("{}", version = "\"1\"").version)
        assertNull(SpecContract.parse(null))
        // A missing root, a child that is not an object, or children that are not an array each
        // make parse return null.
        assertNull(SpecContract.parse(JSONObject("""{"version":1}""")))
        assertNull(SpecContract.parse(JSONObject("""{"root":{"type":"box","children":[1]}}""")))
        assertNull(SpecContract.parse(JSONObject("""{"root":{"type":"box","children":{}}}""")))
    }

    @Test
    fun validatorReportsEachFaultWithItsPath() {
        val result = SpecValidator.validate(
            spec(
                box(
                    """{"type":"text","text":"x","style":{"float":"left"}}""",
                    """{"type":"video"}""",
                    """{"type":"link","children":[{"type":"box","children":[{"type":"link"}]}]}""",
                    """{"type":"text","bind":"price"}""",
                    """{"type":"link","href":"javascript:alert(1)"}""",
                    """{"type":"link","href":"/offer"}""",
                    """{"type":"image","src":"https://cdn.example.com/a.png"}""",
                ),
                version = "3",
            ),
        )
        // The spec-level version error comes first, then one error per node in tree order. Nesting
        // is checked through the box in between, so the inner link three levels down is the node
        // reported.
        assertEquals(
            listOf(
                "spec: unsupported version -1",
                "root.children[0]: style property \"float\" is outside PSP-1",
                "root.children[1]: unknown node type \"video\"",
                "root.children[2].children[0].children[0]: link nodes must not nest inside another link",
                "root.children[3]: bind \"price\" is not an ad field (adText|title|cta|brandName|url|favicon)",
                "root.children[4]: href protocol \"javascript:\" is not allowed (http/https/mailto only)",
                "root.children[5]: href must be an absolute URL (relative values resolve against the host page)",
                "root.children[6]: src must be an https URL on a *.pritedex.ai host",
            ),
            result.errors,
        )
        assertFalse(result.structureValid)
        assertFalse(result.psp1)
        assertEquals(SpecValidationResult(false, false, listOf("spec.root missing")), SpecValidator.validate(null))
    }

    @Test
    fun styleFaultsFailOnlyPsp1AndLimitsAreStructural() {
        val styleOnly = SpecValidator.validate(spec("""{"type":"text","text":"x","style":{"fontSize":"21px"}}"""))
        assertEquals(listOf("root: style.fontSize exceeds 20px cap (21.0px)"), styleOnly.errors)
        assertTrue(styleOnly.structureValid)
        assertFalse(styleOnly.psp1)

        val wide = SpecValidator.validate(spec(box(*Array(400) { """{"type":"text","text":"x"}""" })))
        // Root plus 400 children makes 401 nodes, so the limit is 400 counting the root, and the
        // first node over it is child 399.
        assertEquals(listOf("root.children[399]: node count exceeds 400"), wide.errors)
        assertFalse(wide.structureValid)
        var deep = """{"type":"text","text":"x"}"""
        repeat(33) { deep = box(deep) }
        // Wrapping the text node in 33 boxes puts it at depth 33 under the outermost box, one past
        // the limit of 32, so it alone is reported.
        assertEquals(listOf("root" + ".children[0]".repeat(33) + ": depth exceeds 32"), SpecValidator.validate(spec(deep)).errors)
    }

    @Test
    fun styleRulesAcceptOnlyPsp1Values() {
        fun ok(style: String, type: String = "text") =
            SpecValidator.validate(spec("""{"type":"$type","src":"https://img.pritedex.ai/a.png","text":"x","style":$style}""")).psp1
        val d = '$'
        for (good in listOf(
            """{"color":"${d}primary/50"}""", """{"color":"transparent"}""", """{"padding":"8px 4px 2px 1px"}""",
            """{"fontWeight":400.0}""", """{"lineHeight":"1.5"}""", """{"maxLines":10}""", """{"opacity":"0.5"}""",
            """{"border":"1px solid ${d}border"}""", """{"width":"100%"}""", """{"letterSpacing":"-0.02em"}""",
            """{"minWidth":"0"}""", """{"grow":1}""", """{"borderRadius":"full"}""", """{"margin":0}""",
        )) assertTrue(good, ok(good))
        // Among the rejections: 101 percent alpha, hex colours, a 40px padding, five padding
        // values, weight 450, em units in lineHeight, fractional or boolean maxLines, opacity
        // above 1, a 2px border, px letterSpacing, and a negative gap or margin.
        for (bad in listOf(
            """{"color":"${d}primary/101"}""", """{"color":"#fff"}""", """{"padding":"8px 40px"}""",
            """{"padding":"1px 1px 1px 1px 1px"}""", """{"fontWeight":450}""", """{"lineHeight":"1.5em"}""",
            """{"lineHeight":3}""", """{"maxLines":2.5}""", """{"maxLines":true}""", """{"opacity":1.5}""",
            """{"border":"2px solid ${d}border"}""", """{"letterSpacing":"1px"}""", """{"minWidth":"auto"}""",
            """{"fontSize":"12"}""", """{"gap":-1}""", """{"spacerBefore":"yes"}""", """{"margin":-4}""",
        )) assertFalse(bad, ok(bad))
        assertTrue(ok("""{"width":"64px"}""", "image"))
        assertFalse(ok("""{"width":"65px"}""", "image"))
        // The 64px width cap applies to images only; a box accepts 65px.
        assertTrue(ok("""{"width":"65px"}""", "box"))
    }

    @Test
    fun disclosureCountsOnlyLegibleUngatedLiteralText() {
        fun disclosed(vararg children: String, style: String = """{"background":"${'$'}card"}""") =
            SpecContract.hasDisclosure(spec(box(*children, style = style)))
        val d = '$'
        assertTrue(disclosed("""{"type":"text","text":"Sponsored!"}"""))
        // "AD" counts as well as "Sponsored!", even inside a link, and a numeric fontSize of 9
        // still counts as legible.
        assertTrue(disclosed("""{"type":"link","children":[{"type":"text","text":"AD","style":{"fontSize":9}}]}"""))
        assertFalse(disclosed("""{"type":"text","text":"Paid ad"}"""))
        // Fading fails the legibility rule, whether through the node's own or an ancestor's
        // opacity 0.4 or a colour at half alpha of the card token; an 8px size fails it too.
        assertFalse(disclosed("""{"type":"text","text":"Ad","style":{"opacity":0.4}}"""))
        assertFalse(disclosed("""{"type":"text","text":"Ad"}""", style = """{"opacity":0.4}"""))
        assertFalse(disclosed("""{"type":"text","text":"Ad","style":{"fontSize":"8px"}}"""))
        assertFalse(disclosed("""{"type":"text","text":"Ad","style":{"color":"${d}card/50"}}"""))
        // A showIf on the node or any ancestor, or a bind that replaces the literal text, stops
        // the text from counting.
        assertFalse(disclosed("""{"type":"text","text":"Ad","showIf":"title"}"""))
        assertFalse(disclosed("""{"type":"box","showIf":"title","children":[{"type":"text","text":"Ad"}]}"""))
        assertFalse(disclosed("""{"type":"text","bind":"cta","text":"Ad"}"""))
    }

    @Test
    fun contentAndLinksNeedVisibleAdContent() {
        fun content(vararg children: String) = SpecContract.producesContent(spec(box(*children))) { fields[it] }
        fun link(vararg children: String) = SpecContract.hasLink(spec(box(*children))) { fields[it] }
        // Disclosure text alone is not ad content, and a placeholder for an unknown field yields
        // nothing; a placeholder such as {brandName} that resolves does count.
        assertFalse(content("""{"type":"text","text":"Sponsored"}"""))
        assertFalse(content("""{"type":"text","text":"{price} --"}"""))
        assertTrue(content("""{"type":"text","text":"By {brandName}"}"""))
        assertFalse(content("""{"type":"text","bind":"title","showIf":"adText"}"""))
        assertTrue(content("""{"type":"image","src":"https://img.pritedex.ai/a.png"}"""))
        // Images count only from an allowed host: a host that merely starts with the domain and
        // ends elsewhere is refused, as is an http favicon.
        assertFalse(content("""{"type":"image","src":"https://pritedex.ai.evil.example/a.png"}"""))
        assertFalse(SpecContract.producesContent(spec("""{"type":"image","bind":"favicon"}""")) { "http://img.pritedex.ai/a.png" })
        assertTrue(link("""{"type":"link","children":[{"type":"text","text":"Sponsored"}]}"""))
        assertFalse(link("""{"type":"link","children":[{"type":"text","bind":"adText"}]}"""))
        // A link needs visible content of its own and an ungated path. A link showing only an
        // unresolved field does not count, and neither does one inside a box gated on the missing
        // url field.
        assertFalse(link("""{"type":"box","showIf":"url","children":[{"type":"link","children":[{"type":"text","text":"Go"}]}]}"""))
    }

    @Test
    fun resolvedStyleParsesClampsAndDefaults() {
        val d = '$'
        val s = ResolvedStyle(
            JSONObject("""{"padding":"4px 8px 2px","paddingLeft":40,"paddingTop":"-1px","fontSize":30,"color":"${d}primary/40",
                "border":"1px solid ${d}border/50","nowrap":true,"maxLines":3,"width":"100px","background":"transparent"}""").toMap(),
            "image",
        )
        // The three-value shorthand sets top 4, sides 8 and bottom 2. paddingLeft 40 then
        // overrides the left side and is clamped to 32, while the negative paddingTop is ignored
        // and top stays 4.
        assertEquals(listOf(4f, 8f, 2f, 32f), with(s.padding) { listOf(top, right, bottom, left) })
        assertEquals(20f, s.fontSize)
        assertEquals("primary" to 40, s.color!!.let { it.token to it.alphaPercent })
        assertEquals("border" to 50, s.borderColor!!.let { it.token to it.alphaPercent })
        assertNull(s.background)
        // nowrap true forces one line despite maxLines 3, and the image width of 100px is clamped
        // to the 64px image cap.
        assertEquals(1, s.maxLines)
        assertEquals(64f, (s.width as ResolvedStyle.Dimension.Px).value)
        // On a box the same width stays 100px, maxLines 0 means unlimited, and a malformed margin
        // falls back to zero. Unset fontSize and direction default to 14 and row.
        val plain = ResolvedStyle(mapOf("maxLines" to 0, "width" to "100px", "margin" to "1px x"), "box")
        assertEquals(14f, plain.fontSize)
        assertEquals(Int.MAX_VALUE, plain.maxLines)
        assertEquals(100f, (plain.width as ResolvedStyle.Dimension.Px).value)
        assertTrue(plain.margin.isZero)
        assertEquals("row", plain.direction)
    }

    private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { get(it) }
}

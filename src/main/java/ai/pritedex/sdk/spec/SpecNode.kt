package ai.pritedex.sdk.spec

/**
 * One node of a renderer spec as [SpecContract.parse] reads it. style keeps the raw JSON values;
 * children are in document order.
 */
data class SpecNode(
    val type: String,
    val style: Map<String, Any>,
    val children: List<SpecNode>,
    val bind: String?,
    val text: String?,
    val src: String?,
    val href: String?,
    val showIf: String?,
)

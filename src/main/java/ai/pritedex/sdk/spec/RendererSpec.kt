/*
 * Holds a versioned, optionally named spec whose content hangs from one root SpecNode.
 */
package ai.pritedex.sdk.spec

data class RendererSpec(
    val version: Int,
    val name: String?,
    val root: SpecNode,
)

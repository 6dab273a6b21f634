package ai.pritedex.sdk.spec

/**
 * What [SpecValidator.validate] found. psp1 holds only when the structure and every style value
 * conform; each error starts with its node path, e.g. "root.children[0]: ...".
 */
data class SpecValidationResult(
    val structureValid: Boolean,
    val psp1: Boolean,
    val errors: List<String>,
)

/*
 * Declares an optional prefix and suffix pattern pair, at least one of which must be set.
 */
package ai.grazie.llm.task.prompts.common.utils.postprocessor

class RegexpSurroundings(
    val prefix: RegexpInfo? = null,
    val suffix: RegexpInfo? = null
) {
    init {
        require(prefix != null || suffix != null) { "Missing both prefix and suffix" }
    }
}

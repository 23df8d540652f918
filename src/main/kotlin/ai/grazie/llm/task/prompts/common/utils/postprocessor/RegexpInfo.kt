/*
 * Compiles a pattern into a Regex once and pairs it with a maximum match length, which
 * construction rejects unless positive.
 */
package ai.grazie.llm.task.prompts.common.utils.postprocessor

public class RegexpInfo(
    pattern: String,
    public val maxMatchLength: Int = 200
) {
    public val regex: Regex = pattern.toRegex()

    init {
        require(maxMatchLength > 0) {
            "Maximum match length must be greater than zero"
        }
    }

    override fun toString(): String {
        return "(pattern=${regex.pattern}, maxMatchLength=$maxMatchLength)"
    }
}

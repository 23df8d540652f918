package ai.grazie.llm.task.prompts.common.utils.trimming.slice

/**
 * Units of the result must match the limit it is compared against, since trimming stops on the
 * first count above it.
 */
public interface ContentCounter {
    /**
     * Counts how large a given [content] is, e.g. length or number of tokens.
     */
    public suspend fun count(content: String): Int
}

package ai.grazie.llm.task.prompts.common.utils.trimming.slice

import ai.grazie.llm.task.prompts.common.utils.trimming.LLMTrimInfo

/**
 * A content slicing method.
 */
public interface ContentSlicer {
    /**
     * Id of this slicer (same id can be passed to [ContentSlicer.get] to obtain this slicer)
     */
    public val id: String

    /**
     * Prune given [content] to be as large as close to the given [limit] as possible.
     * Trim info must be passed, e.g. if trimmer uses model's tokenizer.
     */
    public suspend fun slice(content: String, limit: Int, trimInfo: LLMTrimInfo?): String

    public companion object {
        /**
         * All available content slicers.
         */
        public val all: List<ContentSlicer> = listOf(
            PrefixLineSlicer(),
            SuffixLineSlicer(),
        )

        /**
         * Lookup for the available slicer by its id.
         *
         * @throws IllegalStateException if a slicer with the given id is not found.
         */
        public fun get(id: String): ContentSlicer {
            // The first match in `all` wins, so ids must stay unique for each slicer to be
            // reachable.
            return all.firstOrNull { it.id == id }
                ?: error("Failed to find content slicer with id $id")
        }
    }
}

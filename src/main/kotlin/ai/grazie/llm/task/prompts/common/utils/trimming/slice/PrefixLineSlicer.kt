package ai.grazie.llm.task.prompts.common.utils.trimming.slice

import ai.grazie.llm.task.prompts.common.utils.trimming.LLMTrimInfo

/**
 * Drops content's prefix lines,
 * effectively leaving only the last lines that fit into the limit.
 */
public class PrefixLineSlicer : ContentSlicer {
    override val id: String get() = "slice-prefix-line"

    override suspend fun slice(content: String, limit: Int, trimInfo: LLMTrimInfo?): String {
        // Without trim info there is no tokenizer, so content is returned unchanged even if it
        // exceeds `limit`.
        return if (trimInfo == null) {
            content
        } else {
            trimContentByLines(content, limit, counter = TokenCounter(trimInfo), prefix = true, allowEmptyResult = true)
        }
    }
}

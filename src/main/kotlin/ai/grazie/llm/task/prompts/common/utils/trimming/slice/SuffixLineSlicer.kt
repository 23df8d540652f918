package ai.grazie.llm.task.prompts.common.utils.trimming.slice

import ai.grazie.llm.task.prompts.common.utils.trimming.LLMTrimInfo

/**
 * Drops content's suffix lines,
 * effectively leaving only the first lines that fit into the limit.
 */
public class SuffixLineSlicer : ContentSlicer {
    override val id: String get() = "slice-suffix-line"

    override suspend fun slice(content: String, limit: Int, trimInfo: LLMTrimInfo?): String {
        // Without trim info there is no tokenizer, so content is returned unchanged even if it
        // exceeds `limit`.
        return if (trimInfo == null) {
            content
        } else {
            trimContentByLines(content, limit, counter = TokenCounter(trimInfo), prefix = false, allowEmptyResult = true)
        }
    }
}

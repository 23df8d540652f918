/*
 * Counts content with the token counter held by an LLMTrimInfo, so the line slicers measure size
 * in tokens.
 */
package ai.grazie.llm.task.prompts.common.utils.trimming.slice

import ai.grazie.llm.task.prompts.common.utils.trimming.LLMTrimInfo

public class TokenCounter(private val trimInfo: LLMTrimInfo): ContentCounter {
    override suspend fun count(content: String): Int {
        return trimInfo.tokenCounter.count(content)
    }
}

/*
 * Converts OpenAI-style usage totals into LLMStreamUsageData, taking cached, cache-write and
 * reasoning tokens out of the totals so input and output keep only the remaining tokens.
 */
package ai.grazie.llm.utils

import ai.grazie.model.llm.data.stream.LLMStreamUsageData

fun openAITokensUsageNormalizer(
    promptTokens: Int,
    completionTokens: Int,
    cachedTokens: Int? = null,
    cacheWriteTokens: Int? = null,
    reasoningTokens: Int? = null,
    serviceTier: String? = null,
    webSearchRequests: Int? = null,
    computeUnits: Int? = null
): LLMStreamUsageData {
    // For example, 1000 prompt tokens with 200 cached and 50 cache-write give an input of 750, and
    // null counts subtract nothing.
    val input = promptTokens - (cachedTokens ?: 0) - (cacheWriteTokens ?: 0)
    val output = completionTokens - (reasoningTokens ?: 0)

    return LLMStreamUsageData(
        output = output,
        input = input,

        cachedInput = cachedTokens,
        cacheWriteInput = cacheWriteTokens,
        reasoning = reasoningTokens,
        webSearchRequests = webSearchRequests,

        computeUnits = computeUnits,
        serviceTier = serviceTier
    )
}

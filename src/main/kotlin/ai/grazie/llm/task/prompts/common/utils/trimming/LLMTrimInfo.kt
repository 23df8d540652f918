package ai.grazie.llm.task.prompts.common.utils.trimming

import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.tokens.LLMTokenCounter
import ai.grazie.utils.mpp.RootDataLoader

/**
 * Information about limiting the number of tokens in a prompt.
 *
 * @property limit max number of tokens to fit
 * @property tokenCounter token counter for the current model
 */
public data class LLMTrimInfo(
    val limit: Int,
    val tokenCounter: LLMTokenCounter,
)

/**
 * From a given profile resolves [LLMTrimInfo].
 */
internal suspend fun LLMProfile.getTrimInfo(loader: RootDataLoader): LLMTrimInfo? =
    metadata?.let {
        // Only reached when metadata is present. Without metadata the function returns null, and
        // ContentDropTrimmer then leaves the chat unchanged.
        val maxTokens = it.maxTokens
        val tokenCounter = it.counter(loader)

        LLMTrimInfo(maxTokens, tokenCounter)
    }

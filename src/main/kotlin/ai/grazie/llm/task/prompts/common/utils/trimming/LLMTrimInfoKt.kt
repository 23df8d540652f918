@file:JvmName("LLMTrimInfoKt")

package ai.grazie.llm.task.prompts.common.utils.trimming

import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.utils.mpp.RootDataLoader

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

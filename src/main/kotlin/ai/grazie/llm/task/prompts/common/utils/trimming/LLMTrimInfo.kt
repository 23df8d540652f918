package ai.grazie.llm.task.prompts.common.utils.trimming

import ai.grazie.model.llm.tokens.LLMTokenCounter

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

package ai.grazie.llm.provider.openai.profile

/**
 * Capacity reserved for one profile at the provider.
 */
public data class OpenAILLMProfileReservedLimits(
    public val tokensPerMinute: Long,
    public val requestsPerMinute: Long,
)

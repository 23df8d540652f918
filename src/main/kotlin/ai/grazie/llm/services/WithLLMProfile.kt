package ai.grazie.llm.services

import ai.grazie.model.llm.profile.LLMProfile

/**
 * A service bound to one LLM profile.
 */
public interface WithLLMProfile {
    public val profile: LLMProfile
}

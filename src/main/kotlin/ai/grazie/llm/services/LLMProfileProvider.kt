package ai.grazie.llm.services

import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.profile.LLMProfileID

public interface LLMProfileProvider {
    /**
     * Returns the profile with the id [id], or null for an unknown id.
     */
    public fun profile(id: LLMProfileID): LLMProfile?
}

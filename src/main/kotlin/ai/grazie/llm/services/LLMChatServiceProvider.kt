/*
 * Looks up chat and responses services by profile id; supportsChats is true only when getChats
 * finds a non-null service.
 */
package ai.grazie.llm.services

import ai.grazie.model.llm.profile.LLMProfileID

public interface LLMChatServiceProvider : LLMProfileProvider {
    /**
     * Returns service implementation for the LLM profile [profile].
     */
    public fun getChats(profile: LLMProfileID): LLMChatService?

    public fun getResponses(profile: LLMProfileID): LLMResponsesService?

    public fun supportsChats(profile: LLMProfileID): Boolean = getChats(profile) != null
}

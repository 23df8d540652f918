/*
 * Implementers supply a profile list and a service factory, and the profile, chat and responses
 * lookups are derived from them by id.
 */
package ai.grazie.llm.services

import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.profile.LLMProfileID

public interface LLMServiceProvider : LLMProfileProvider, LLMChatServiceProvider {
    public val profiles: List<LLMProfile>

    /**
     * Returns service implementation for the LLM profile [profile].
     */
    public fun service(profile: LLMProfile): LLMService

    // OVERRIDES:

    override fun profile(id: LLMProfileID): LLMProfile? = profiles.find { it.id == id }

    /**
     * An unknown id gives null, and a known one gets the full LLMService, which also serves as the
     * responses service below.
     */
    override fun getChats(profile: LLMProfileID): LLMChatService? =
        profile(profile)?.let { service(it) }

    override fun getResponses(profile: LLMProfileID): LLMResponsesService? =
        profile(profile)?.let { service(it) }

    /**
     * Matches on id alone and ignores other profile fields.
     */
    public fun isSupportedProfile(profile: LLMProfile): Boolean = profiles.map { it.id }.contains(profile.id)
}

/*
 * Joins chat, embedding and responses services into one named service.
 */
package ai.grazie.llm.services

import ai.grazie.utils.mpp.geo.Country

public interface LLMService : LLMChatService, LLMEmbeddingService, LLMResponsesService {
    public val name: String

    /**
     * Null unless an implementation overrides it.
     */
    public val allowedCountries: Set<Country>?
        get() = null
}

// Replacement for outside code: the chat service of a profile, or a failure.
package ai.grazie.tasks.core

import ai.grazie.llm.services.LLMChatService
import ai.grazie.llm.services.LLMChatServiceProvider
import ai.grazie.model.llm.profile.LLMProfileID

public fun LLMChatServiceProvider.getChatServiceOrFail(profile: LLMProfileID): LLMChatService =
    checkNotNull(getChats(profile)) { "No chat service for LLM profile `$profile`" }

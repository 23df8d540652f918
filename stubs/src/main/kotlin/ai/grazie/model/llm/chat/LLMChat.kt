// Replacement for outside code: the v3 chat of the cloud API.
package ai.grazie.model.llm.chat

import kotlinx.serialization.Serializable

@Serializable
data class LLMChat(val messages: List<Message>) {
    @Serializable
    data class Message(val role: LLMChatRole, val text: String)
}

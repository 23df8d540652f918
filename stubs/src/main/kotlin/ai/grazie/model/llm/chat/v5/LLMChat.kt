// Replacement for outside code: the chat that is sent to an LLM (v5), with its messages.
package ai.grazie.model.llm.chat.v5

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = LLMChat.Serializer::class)
class LLMChat(vararg messages: LLMChatMessage) {
    val messages: Array<LLMChatMessage> = arrayOf(*messages)

    override fun equals(other: Any?): Boolean = other is LLMChat && other.messages.contentEquals(messages)
    override fun hashCode(): Int = messages.contentHashCode()
    override fun toString(): String = messages.joinToString(prefix = "LLMChat(", postfix = ")")

    internal object Serializer : KSerializer<LLMChat> {
        private val list = ListSerializer(LLMChatMessage.serializer())
        override val descriptor = list.descriptor
        override fun serialize(encoder: Encoder, value: LLMChat) = list.serialize(encoder, value.messages.toList())
        override fun deserialize(decoder: Decoder): LLMChat = LLMChat(*list.deserialize(decoder).toTypedArray())
    }
}

@Serializable
sealed class LLMChatMessage {
    /** The text of the message; null only for an assistant message that calls a function. */
    abstract val content: String?
}

@Serializable @SerialName("system")
data class LLMChatSystemMessage(override val content: String) : LLMChatMessage()

@Serializable @SerialName("user")
data class LLMChatUserMessage(override val content: String) : LLMChatMessage()

@Serializable @SerialName("assistant")
data class LLMChatAssistantMessage(
    override val content: String?,
    val functionCall: FunctionCallResponse? = null,
) : LLMChatMessage() {
    @Serializable
    data class FunctionCallResponse(val name: String, val arguments: String)
}

@Serializable @SerialName("function")
data class LLMChatFunctionMessage(val name: String, override val content: String) : LLMChatMessage()

/** A media file (e.g. an image) given to a multimodal model; [content] holds its data in Base64. */
@Serializable @SerialName("media")
data class LLMChatMediaMessage(val mediaType: String, override val content: String) : LLMChatMessage()

/*
 * Declares the chat streaming endpoints, each a CloudEndpoint pairing a path with serializers for
 * its request and response. V3 takes the older chat model with optional profile and parameters and
 * streams plain content. V5 requires a prompt id, profile, v5 chat and parameters.
 */
package ai.grazie.llm.api

import ai.grazie.client.common.cloud.CloudEndpoint
import ai.grazie.model.llm.chat.LLMChat
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.llm.prompt.LLMPromptID
import ai.grazie.utils.attributes.Attributes
import kotlinx.serialization.Serializable

object ChatAPI {
    object Stream {
        object V3 : CloudEndpoint<V3.Request, V3.Response>("/llm/chat/stream/v3", Request.serializer(), Response.serializer()) {
            @Serializable
            data class Request(val chat: LLMChat, val profile: LLMProfileID? = null, val parameters: Attributes? = null)

            @Serializable
            data class Response(val content: String)
        }

        /**
         * LLMData is a serializable sealed class, so each streamed item is decoded as either a
         * Content or a FunctionCall piece.
         */
        object V5 : CloudEndpoint<V5.Request, V5.LLMData>("/llm/chat/stream/v5", Request.serializer(), LLMData.serializer()) {
            @Serializable
            data class Request(
                val prompt: LLMPromptID,
                val profile: LLMProfileID,
                val chat: ai.grazie.model.llm.chat.v5.LLMChat,
                val parameters: Attributes,
            )

            /** A streamed piece of the answer: text, or a piece of a function call. */
            @Serializable
            sealed class LLMData {
                @Serializable
                data class Content(val content: String) : LLMData()

                @Serializable
                data class FunctionCall(val name: String, val content: String) : LLMData()
            }
        }
    }
}

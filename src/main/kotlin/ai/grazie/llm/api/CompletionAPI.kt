/*
 * Declares one streaming completion endpoint: the request carries the text before and after the
 * gap, a profile id and optional parameters, and each response carries a piece of generated text.
 */
package ai.grazie.llm.api

import ai.grazie.client.common.cloud.CloudEndpoint
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.utils.attributes.Attributes
import kotlinx.serialization.Serializable

object CompletionAPI {
    object Stream {
        object V3 : CloudEndpoint<V3.Request, V3.Response>("/llm/completion/stream/v3", Request.serializer(), Response.serializer()) {
            @Serializable
            data class Request(val prefix: String, val postfix: String, val profile: LLMProfileID, val parameters: Attributes? = null)

            @Serializable
            data class Response(val content: String)
        }
    }
}

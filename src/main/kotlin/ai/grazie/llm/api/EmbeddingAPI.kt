/*
 * Declares one endpoint that embeds a single text with the given profile and returns its
 * DoubleTextEmbedding; several texts need several calls.
 */
package ai.grazie.llm.api

import ai.grazie.client.common.cloud.CloudEndpoint
import ai.grazie.emb.DoubleTextEmbedding
import ai.grazie.model.llm.profile.LLMProfileID
import kotlinx.serialization.Serializable

object EmbeddingAPI {
    object V1 : CloudEndpoint<V1.Request, V1.Response>("/llm/embedding/v1", Request.serializer(), Response.serializer()) {
        @Serializable
        data class Request(val text: String, val profile: LLMProfileID)

        @Serializable
        data class Response(val embeddings: DoubleTextEmbedding)
    }
}

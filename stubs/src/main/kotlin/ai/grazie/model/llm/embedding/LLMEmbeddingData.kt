// Replacement for outside code: embeddings computed by an LLM.
package ai.grazie.model.llm.embedding

import ai.grazie.emb.DoubleTextEmbedding
import kotlinx.serialization.Serializable

@Serializable
data class LLMEmbeddingData(val embeddings: List<DoubleTextEmbedding>)

// Replacement for outside code: the embedding of a text.
package ai.grazie.emb

import kotlinx.serialization.Serializable

@Serializable
data class DoubleTextEmbedding(val values: List<Double>)

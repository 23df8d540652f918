package ai.grazie.llm.services

import ai.grazie.emb.DoubleTextEmbedding
import ai.grazie.llm.utils.transformation.toLLMConfig
import ai.grazie.model.llm.chat.metadata.LlmRequestContext
import ai.grazie.model.llm.embedding.LLMEmbeddingData
import ai.grazie.model.llm.parameters.LLMConfig
import ai.grazie.utils.attributes.Attributes

/**
 * Both deprecated embed overloads delegate to embedWithMetadata, so implementations supply only
 * that method. The single-text overload wraps the text in a one-element list and takes first(),
 * which throws NoSuchElementException if no embeddings come back.
 */
public interface LLMEmbeddingService : WithLLMProfile {
    /**
     * Makes a request to LLM to compute an embedding of the given [text].
     *
     * @param [text] for which to compute the embedding.
     * @param [parameters] attributes for the model.
     * @return embedding of the [text].
     */
    @Deprecated("In favor of embed with list")
    public suspend fun embed(text: String, parameters: Attributes = Attributes.empty, requestContext: LlmRequestContext = LlmRequestContext.EMPTY): DoubleTextEmbedding =
        embedWithMetadata(listOf(text), parameters.toLLMConfig(), requestContext).embeddings.first()

    /**
     * Makes a request to LLM to compute an embedding of each textual [text].
     *
     * @param [text] for which to compute the embeddings.
     * @param [parameters] attributes for the model.
     * @return embeddings of the texts.
     */
    @Deprecated("In favor of embedWithMetadata")
    public suspend fun embed(text: List<String>, parameters: Attributes = Attributes.empty, requestContext: LlmRequestContext = LlmRequestContext.EMPTY): List<DoubleTextEmbedding> =
        embedWithMetadata(text, parameters.toLLMConfig(), requestContext).embeddings

    /**
     * Makes a request to LLM to compute an embedding of each textual [text]. Also includes embedding metadata.
     *
     * @param [text] for which to compute the embeddings.
     * @param [config] llm config for the model.
     * @return embeddings of the texts with metadata included.
     */
    public suspend fun embedWithMetadata(text: List<String>, config: LLMConfig = LLMConfig.default(), requestContext: LlmRequestContext = LlmRequestContext.EMPTY): LLMEmbeddingData
}

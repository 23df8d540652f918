/*
 * Counts tokens for ChatGPT models with the cl100k base tiktoken encoder. The companion loads that
 * encoder through the given RootDataLoader and wraps it. Completion-context counting is overridden
 * to measure the prefix alone.
 */
package ai.grazie.llm.provider.openai.profile

import ai.grazie.model.nlp.encoder.TokenCounter
import ai.grazie.nlp.encoder.tiktoken.cl100k.TiktokenCL100KBaseEncoder
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.mpp.FromResourceProvider
import ai.grazie.utils.mpp.RootDataLoader

/**
 * Specialization of [OpenAILLMTokenCounter] for ChatGPT models,
 * counting the completion context by its prefix only.
 */
public class OpenAIChatGPTLLMTokenCounter(counter: TokenCounter) : OpenAILLMTokenCounter(counter) {
    override suspend fun countCompletionContextTokens(
        prefix: String,
        suffix: String,
        parameters: Attributes?
    ): Int {
        // The suffix and parameters are ignored, so changing either never changes the result.
        return count(prefix)
    }

    public companion object : FromResourceProvider<OpenAIChatGPTLLMTokenCounter> {
        override suspend fun load(loader: RootDataLoader): OpenAIChatGPTLLMTokenCounter {
            val counter = TiktokenCL100KBaseEncoder.load(loader)
            return OpenAIChatGPTLLMTokenCounter(counter)
        }
    }
}

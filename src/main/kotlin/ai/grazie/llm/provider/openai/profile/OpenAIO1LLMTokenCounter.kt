/*
 * Builds the token counter for o-series profiles; counting, including the default function format,
 * is inherited unchanged, and only the o200k encoder, loaded by the companion's suspend load, is
 * chosen here.
 */
package ai.grazie.llm.provider.openai.profile

import ai.grazie.model.nlp.encoder.TokenCounter
import ai.grazie.nlp.encoder.tiktoken.o200k.TiktokenO200KBaseEncoder
import ai.grazie.utils.mpp.FromResourceProvider
import ai.grazie.utils.mpp.RootDataLoader

/**
 * Specialization of [OpenAILLMTokenCounter] for the o-series models, with the o200k_base encoding.
 */
public class OpenAIO1LLMTokenCounter(counter: TokenCounter) : OpenAILLMTokenCounter(counter) {
    public companion object : FromResourceProvider<OpenAIO1LLMTokenCounter> {
        override suspend fun load(loader: RootDataLoader): OpenAIO1LLMTokenCounter =
            OpenAIO1LLMTokenCounter(TiktokenO200KBaseEncoder.load(loader))
    }
}

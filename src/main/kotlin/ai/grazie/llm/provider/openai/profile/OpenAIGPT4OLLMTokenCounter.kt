/*
 * Builds the token counter for GPT-4o profiles. It keeps the parent's per-message chat counting
 * and changes only how function definitions are rendered before counting, using
 * OpenAIGPT4OFunctionFormat. The companion's suspend load reads the o200k encoder through a
 * RootDataLoader.
 */
package ai.grazie.llm.provider.openai.profile

import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.nlp.encoder.TokenCounter
import ai.grazie.nlp.encoder.tiktoken.o200k.TiktokenO200KBaseEncoder
import ai.grazie.utils.mpp.FromResourceProvider
import ai.grazie.utils.mpp.RootDataLoader

/**
 * Specialization of [OpenAILLMTokenCounter] for GPT-4o models: the o200k_base encoding, and
 * functions rendered by [OpenAIGPT4OFunctionFormat].
 */
public class OpenAIGPT4OLLMTokenCounter(counter: TokenCounter) : OpenAILLMTokenCounter(counter) {
    override fun formatFunctions(functions: List<LLMFunction>): String =
        OpenAIGPT4OFunctionFormat.formatFunctionDefinitions(functions)

    public companion object : FromResourceProvider<OpenAIGPT4OLLMTokenCounter> {
        override suspend fun load(loader: RootDataLoader): OpenAIGPT4OLLMTokenCounter =
            OpenAIGPT4OLLMTokenCounter(TiktokenO200KBaseEncoder.load(loader))
    }
}

package ai.grazie.llm.provider.openai.profile

import ai.grazie.llm.utils.ApproximationTokenCounter
import ai.grazie.utils.mpp.FromResourceProvider
import ai.grazie.utils.mpp.RootDataLoader

/**
 * Simple approximation token count, uses 1 token per 5 symbols.
 *
 * Requires no initialization, as does not require any data files to load.
 */
public class OpenAIApproximationTokenCounter : ApproximationTokenCounter(5) {

    public companion object : FromResourceProvider<OpenAIApproximationTokenCounter> {
        /**
         * The loader is never used, because this counter reads no data files, so each call builds
         * a new instance.
         */
        override suspend fun load(loader: RootDataLoader): OpenAIApproximationTokenCounter {
            return OpenAIApproximationTokenCounter()
        }
    }
}

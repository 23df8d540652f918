// Replacement for outside code: the o200k_base tokenizer, handing on to jtokkit (its vocabulary is inside the jar).
package ai.grazie.nlp.encoder.tiktoken.o200k

import ai.grazie.nlp.encoder.tiktoken.TiktokenEncoder
import ai.grazie.utils.mpp.FromResourceProvider
import ai.grazie.utils.mpp.RootDataLoader
import com.knuddels.jtokkit.api.EncodingType

class TiktokenO200KBaseEncoder private constructor() : TiktokenEncoder(encoding(EncodingType.O200K_BASE)) {
    companion object : FromResourceProvider<TiktokenO200KBaseEncoder> {
        override suspend fun load(loader: RootDataLoader): TiktokenO200KBaseEncoder = TiktokenO200KBaseEncoder()
    }
}

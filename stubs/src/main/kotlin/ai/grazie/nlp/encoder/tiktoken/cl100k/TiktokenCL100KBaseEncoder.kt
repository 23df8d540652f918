// Replacement for outside code: the cl100k_base tokenizer, handing on to jtokkit (its vocabulary is inside the jar).
package ai.grazie.nlp.encoder.tiktoken.cl100k

import ai.grazie.nlp.encoder.tiktoken.TiktokenEncoder
import ai.grazie.utils.mpp.FromResourceProvider
import ai.grazie.utils.mpp.RootDataLoader
import com.knuddels.jtokkit.api.EncodingType

class TiktokenCL100KBaseEncoder private constructor() : TiktokenEncoder(encoding(EncodingType.CL100K_BASE)) {
    companion object : FromResourceProvider<TiktokenCL100KBaseEncoder> {
        override suspend fun load(loader: RootDataLoader): TiktokenCL100KBaseEncoder = TiktokenCL100KBaseEncoder()
    }
}

// Replacement for outside code: tiktoken encoders, handing on to jtokkit.
package ai.grazie.nlp.encoder.tiktoken

import ai.grazie.model.nlp.encoder.TokenCounter
import com.knuddels.jtokkit.Encodings
import com.knuddels.jtokkit.api.Encoding
import com.knuddels.jtokkit.api.EncodingType

open class TiktokenEncoder(private val encoding: Encoding) : TokenCounter {
    override fun count(text: String): Int = encoding.countTokensOrdinary(text)

    companion object {
        private val registry by lazy { Encodings.newDefaultEncodingRegistry() }
        fun encoding(type: EncodingType): Encoding = registry.getEncoding(type)
    }
}

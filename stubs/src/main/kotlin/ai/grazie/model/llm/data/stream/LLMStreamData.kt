// Replacement for outside code: the pieces of an LLM's streamed answer.
package ai.grazie.model.llm.data.stream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class LLMStreamData {
    abstract val content: String
}

@Serializable @SerialName("text")
data class LLMStreamText(override val content: String) : LLMStreamData()

@Serializable @SerialName("function_call")
data class LLMStreamFunctionCall(val name: String?, override val content: String) : LLMStreamData()

/** Tokens used by a request; it carries no text. */
@Serializable @SerialName("usage")
data class LLMStreamUsageData(
    val output: Int,
    val input: Int,
    val cachedInput: Int? = null,
    val cacheWriteInput: Int? = null,
    val reasoning: Int? = null,
    val webSearchRequests: Int? = null,
    val computeUnits: Int? = null,
    val serviceTier: String? = null,
) : LLMStreamData() {
    override val content: String get() = ""
}

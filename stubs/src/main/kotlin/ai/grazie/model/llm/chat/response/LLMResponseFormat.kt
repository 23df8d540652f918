// Replacement for outside code: the format an LLM is asked to answer in.
package ai.grazie.model.llm.chat.response

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
sealed class LLMResponseFormat {
    @Serializable @SerialName("text")
    data object Text : LLMResponseFormat()

    @Serializable @SerialName("json")
    data class Json(val schemaName: String? = null, val schema: JsonObject? = null) : LLMResponseFormat()
}

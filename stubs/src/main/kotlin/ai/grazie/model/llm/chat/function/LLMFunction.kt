// Replacement for outside code: a function that an LLM may call.
package ai.grazie.model.llm.chat.function

import ai.grazie.utils.json.JSONObject
import kotlinx.serialization.Serializable

@Serializable
data class LLMFunction(
    val name: String,
    val description: String,
    val parameters: LLMFunctionParameters? = null,
)

/** The JSON schema of a function's arguments. */
@Serializable
data class LLMFunctionParameters(val schema: JSONObject) {
    override fun toString(): String = schema.content
}

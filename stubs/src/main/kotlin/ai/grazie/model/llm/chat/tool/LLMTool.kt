// Replacement for outside code: a tool that an LLM may call.
package ai.grazie.model.llm.chat.tool

import ai.grazie.model.llm.chat.function.LLMFunctionParameters
import kotlinx.serialization.Serializable

@Serializable
data class LLMTool(
    val name: String,
    val description: String,
    val parameters: LLMFunctionParameters? = null,
)

// Replacement for outside code: typed configuration of an LLM request.
package ai.grazie.model.llm.parameters

import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.chat.function.LLMFunctionParameters
import ai.grazie.model.llm.chat.response.LLMResponseFormat
import ai.grazie.model.llm.chat.tool.LLMTool
import kotlinx.serialization.Serializable

@Serializable
data class LLMConfig(
    val temperature: Double? = null,
    val topP: Double? = null,
    val topK: Long? = null,
    val seed: Long? = null,
    val length: Long? = null,
    val numberOfChoices: Long? = null,
    val stop: String? = null,
    val reasoningEffort: String? = null,
    val predictedOutput: String? = null,
    val dimension: Long? = null,
    val responseFormat: LLMResponseFormat? = null,
    val functionConfig: FunctionConfig? = null,
    val toolConfig: ToolConfig? = null,
) {
    @Serializable
    data class FunctionConfig(val functions: List<Function>, val call: String? = null)

    @Serializable
    data class ToolConfig(val tools: List<Function>)

    @Serializable
    data class Function(val name: String, val description: String, val parameters: LLMFunctionParameters? = null) {
        fun toLLMFunction(): LLMFunction = LLMFunction(name, description, parameters)
        fun toLLMTool(): LLMTool = LLMTool(name, description, parameters)
    }

    companion object {
        fun default(): LLMConfig = LLMConfig()
    }
}

// Replacement for outside code: the keys of LLM parameters.
package ai.grazie.model.llm.parameters

import ai.grazie.utils.attributes.Attributes.Key

object LLMParameters {
    val temperature = Key.Double("llm.parameters.temperature")
    val topP = Key.Double("llm.parameters.top-p")
    val topK = Key.Long("llm.parameters.top-k")
    val seed = Key.Long("llm.parameters.seed")
    val length = Key.Long("llm.parameters.length")
    val numberOfChoices = Key.Long("llm.parameters.number-of-choices")
    val stopToken = Key.Text("llm.parameters.stop-token")
    val reasoningEffort = Key.Text("llm.parameters.reasoning-effort")
    val predictedOutput = Key.Text("llm.parameters.predicted-output")
    val dimension = Key.Long("llm.parameters.dimension")

    /** JSON of a list of [ai.grazie.model.llm.chat.function.LLMFunction]. */
    val functions = Key.Json("llm.parameters.functions")
    /** The name of the function the model must call. */
    val functionCall = Key.Text("llm.parameters.function-call")
    /** JSON of a list of [ai.grazie.model.llm.chat.tool.LLMTool]. */
    val tools = Key.Json("llm.parameters.tools")
    /** JSON of an [ai.grazie.model.llm.chat.response.LLMResponseFormat]. */
    val responseFormat = Key.Json("llm.parameters.response-format")
}

object OpenAILLMParameters {
    object Chat {
        val temperature = Key.Double("llm.parameters.openai.chat.temperature")
    }

    object Completion {
        val temperature = Key.Double("llm.parameters.openai.completion.temperature")
    }
}

/** Named presets that a model's definitions apply to parameters. */
enum class LLMConfigurationOptions { reproduce }

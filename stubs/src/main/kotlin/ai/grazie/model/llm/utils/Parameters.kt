// Replacement for outside code: typed readers of LLM parameters.
package ai.grazie.model.llm.utils

import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.chat.response.LLMResponseFormat
import ai.grazie.model.llm.chat.tool.LLMTool
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.json.JSON

private fun Attributes.double(key: Attributes.Key.Double): Double? = (get(key) as Attributes.Value.Double?)?.value
private fun Attributes.long(key: Attributes.Key.Long): Long? = (get(key) as Attributes.Value.Long?)?.value
private fun Attributes.text(key: Attributes.Key.Text): String? = (get(key) as Attributes.Value.Text?)?.value
private fun Attributes.json(key: Attributes.Key.Json): String? = (get(key) as Attributes.Value.Json?)?.value

val Attributes.temperature: Double? get() = double(LLMParameters.temperature)
val Attributes.topP: Double? get() = double(LLMParameters.topP)
val Attributes.topK: Long? get() = long(LLMParameters.topK)
val Attributes.seed: Long? get() = long(LLMParameters.seed)
val Attributes.length: Long? get() = long(LLMParameters.length)
val Attributes.numberOfChoices: Long? get() = long(LLMParameters.numberOfChoices)
val Attributes.stopToken: String? get() = text(LLMParameters.stopToken)
val Attributes.reasoningEffort: String? get() = text(LLMParameters.reasoningEffort)
val Attributes.predictedOutput: String? get() = text(LLMParameters.predictedOutput)
val Attributes.dimension: Long? get() = long(LLMParameters.dimension)
val Attributes.functionCall: String? get() = text(LLMParameters.functionCall)

val Attributes.functions: List<LLMFunction>? get() = json(LLMParameters.functions)?.let { JSON.Default.parse(it) }
val Attributes.tools: List<LLMTool>? get() = json(LLMParameters.tools)?.let { JSON.Default.parse(it) }

/** Throws when the stored format is malformed. */
fun Attributes.getResponseFormat(): LLMResponseFormat? =
    json(LLMParameters.responseFormat)?.let { JSON.Default.parse<LLMResponseFormat>(it) }

@get:JvmName("readResponseFormat")
val Attributes.responseFormat: LLMResponseFormat? get() = getResponseFormat()

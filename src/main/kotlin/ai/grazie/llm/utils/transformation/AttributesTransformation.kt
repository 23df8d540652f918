package ai.grazie.llm.utils.transformation

import ai.grazie.model.llm.parameters.LLMConfig
import ai.grazie.model.llm.utils.dimension
import ai.grazie.model.llm.utils.functionCall
import ai.grazie.model.llm.utils.functions
import ai.grazie.model.llm.utils.getResponseFormat
import ai.grazie.model.llm.utils.length
import ai.grazie.model.llm.utils.numberOfChoices
import ai.grazie.model.llm.utils.predictedOutput
import ai.grazie.model.llm.utils.reasoningEffort
import ai.grazie.model.llm.utils.seed
import ai.grazie.model.llm.utils.stopToken
import ai.grazie.model.llm.utils.temperature
import ai.grazie.model.llm.utils.tools
import ai.grazie.model.llm.utils.topK
import ai.grazie.model.llm.utils.topP
import ai.grazie.utils.attributes.Attributes

/**
 * Converts the deprecated [Attributes] parameters to an [LLMConfig]; unset parameters stay null.
 */
fun Attributes.toLLMConfig(): LLMConfig = LLMConfig(
    temperature = temperature,
    topP = topP,
    topK = topK,
    seed = seed,
    length = length,
    numberOfChoices = numberOfChoices,
    stop = stopToken,
    reasoningEffort = reasoningEffort,
    predictedOutput = predictedOutput,
    dimension = dimension,
    responseFormat = getResponseFormat(),
    functionConfig = functions?.let { functions ->
        LLMConfig.FunctionConfig(functions.map { LLMConfig.Function(it.name, it.description, it.parameters) }, functionCall)
    },
    toolConfig = tools?.let { tools ->
        LLMConfig.ToolConfig(tools.map { LLMConfig.Function(it.name, it.description, it.parameters) })
    },
)

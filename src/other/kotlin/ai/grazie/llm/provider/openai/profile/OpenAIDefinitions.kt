/*
 * Declares which chat roles and request parameters the OpenAI chat, completion and embedding
 * features accept, and checks the ranges of those parameters. The top-level object holds the
 * shared default definitions. OpenAiDefinitionsImpl defaults its three properties to those shared
 * definitions, so each per-model object overrides only what differs. Every definition wraps
 * OpenAIParameterDefinition, which runs the inherited validation first and then enforces numeric
 * ranges.
 */
package ai.grazie.llm.provider.openai.profile

import ai.grazie.model.cloud.exceptions.requireOrBadRequest
import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.definitions.ChatDefinition
import ai.grazie.model.llm.definitions.CompletionDefinition
import ai.grazie.model.llm.definitions.EmbeddingDefinition
import ai.grazie.model.llm.definitions.FeatureDefinitions
import ai.grazie.model.llm.definitions.ParameterDefinition
import ai.grazie.model.llm.parameters.LLMConfigurationOptions
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.parameters.OpenAILLMParameters
import ai.grazie.model.llm.utils.temperature
import ai.grazie.model.llm.utils.topP
import ai.grazie.utils.attributes.Attributes

public object OpenAIDefinitions : FeatureDefinitions {
    /**
     * Chat lists both the generic and the OpenAI-specific chat temperature keys, alongside seed
     * and the function-calling parameters.
     */
    override val chatDefinition: ChatDefinition = ChatDefinition(
        setOf(LLMChatRole.System, LLMChatRole.User, LLMChatRole.Assistant, LLMChatRole.Function),
        OpenAIParameterDefinition(
            setOf(
                LLMParameters.temperature,
                LLMParameters.topP,
                LLMParameters.seed,
                LLMParameters.functionCall,
                LLMParameters.functions,
                OpenAILLMParameters.Chat.temperature
            )
        )
    )

    override val completionDefinition: CompletionDefinition = CompletionDefinition(
        OpenAIParameterDefinition(
            setOf(
                LLMParameters.temperature,
                OpenAILLMParameters.Completion.temperature
            )
        )
    )

    override val embeddingDefinition: EmbeddingDefinition = EmbeddingDefinition(
        OpenAIParameterDefinition(emptySet())
    )

    /**
     * The constructor defaults read the outer object's values, so a subclass inherits the shared
     * definitions unless it overrides a property.
     */
    public abstract class OpenAiDefinitionsImpl(
        override val chatDefinition: ChatDefinition = OpenAIDefinitions.chatDefinition,
        override val completionDefinition: CompletionDefinition = OpenAIDefinitions.completionDefinition,
        override val embeddingDefinition: EmbeddingDefinition = OpenAIDefinitions.embeddingDefinition
    ) : FeatureDefinitions

    public object GPT4Turbo : OpenAiDefinitionsImpl() {
        /**
         * Keeps the shared roles and parameter checks and adds only the configuration-option map.
         */
        override val chatDefinition: ChatDefinition = ChatDefinition(
            OpenAIDefinitions.chatDefinition.supportedRoles,
            OpenAIDefinitions.chatDefinition.parameterDefinition,
            mapOf(
                // Reproducible output: fixed seed and zero temperature
                LLMConfigurationOptions.reproduce to { attributes: Attributes ->
                    attributes
                        .put(LLMParameters.seed, Attributes.Value.Long(0L))
                        .put(LLMParameters.temperature, Attributes.Value.Double(0.0))
                }
            )
        )
    }

    public object Text3Embedding : OpenAiDefinitionsImpl() {
        /**
         * This is the only definition here that lists dimension among the supported parameters.
         */
        override val embeddingDefinition: EmbeddingDefinition = EmbeddingDefinition(
            OpenAIParameterDefinition(setOf(LLMParameters.dimension))
        )
    }

    internal class OpenAIParameterDefinition(
        override val supportedParameters: Set<Attributes.Key>,
    ) : ParameterDefinition {
        /**
         * Ranges are inclusive: a temperature of 2.0 or a top-p of 1.0 passes, while 2.1 or 1.5
         * fails through requireOrBadRequest. A null value skips its check entirely.
         */
        override fun validateParameters(name: String, parameters: Attributes) {
            super.validateParameters(name, parameters)

            parameters.temperature?.let { temperature ->
                requireOrBadRequest(temperature.toDouble() in 0.0..2.0) {
                    "Acceptable values of temperature: [0.0: 2.0]"
                }
            }

            parameters.topP?.let { topP ->
                requireOrBadRequest(topP.toDouble() in 0.0..1.0) {
                    "Acceptable values of top-p: [0.0: 1.0]"
                }
            }
        }
    }
}

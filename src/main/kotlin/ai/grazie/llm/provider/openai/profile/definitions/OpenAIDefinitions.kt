/*
 * Declares which chat roles, parameter keys, media types and configuration modifiers each OpenAI
 * model family accepts, as one FeatureDefinitions object holding shared defaults. Nested per-model
 * objects extend OpenAiDefinitionsImpl and replace only the chat, completion or embedding
 * definition that differs, inheriting the shared ones otherwise. Per-model parameter sets are
 * built from the shared key sets with set plus and minus, which return new sets and leave the
 * shared ones unchanged.
 */
package ai.grazie.llm.provider.openai.profile.definitions

import ai.grazie.model.cloud.ContentType
import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.chat.multimodal.LLMMultiModalChatRole
import ai.grazie.model.llm.definitions.ChatDefinition
import ai.grazie.model.llm.definitions.CompletionDefinition
import ai.grazie.model.llm.definitions.EmbeddingDefinition
import ai.grazie.model.llm.definitions.FeatureDefinitions
import ai.grazie.model.llm.definitions.MediaDataDefinition
import ai.grazie.model.llm.definitions.MultimodalChatDefinition
import ai.grazie.model.llm.definitions.ParameterDefinition
import ai.grazie.model.llm.definitions.RoleDefinition
import ai.grazie.model.llm.parameters.LLMConfigurationOptions
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.parameters.OpenAILLMParameters
import ai.grazie.utils.attributes.Attributes.Key

@Suppress("FunctionName", "LocalVariableName")
object OpenAIDefinitions : FeatureDefinitions {
    /**
     * Default chat parameter keys, mixing generic LLMParameters keys with the OpenAI-specific chat
     * temperature; the GPT4Turbo and GPT4o sets extend this set.
     */
    private val chatParameters = setOf<Key>(
        LLMParameters.temperature,
        LLMParameters.topP,
        LLMParameters.seed,
        LLMParameters.functionCall,
        LLMParameters.functions,
        OpenAILLMParameters.Chat.temperature,
        LLMParameters.length,
        LLMParameters.numberOfChoices
    )

    /**
     * Typed as Key.Double because both listed temperature keys are double-valued.
     */
    private val completionParameters = setOf<Key.Double>(
        LLMParameters.temperature,
        OpenAILLMParameters.Completion.temperature
    )

    private val roles: Set<LLMChatRole> = setOf(
        LLMChatRole.System, LLMChatRole.User, LLMChatRole.Assistant, LLMChatRole.Function
    )
    private val multiModalRoles = setOf(
        LLMMultiModalChatRole.System, LLMMultiModalChatRole.User, LLMMultiModalChatRole.Assistant
    )

    /**
     * Shared chat definition, also reused as the default by every OpenAiDefinitionsImpl subclass
     * that does not pass its own.
     */
    override val chatDefinition: ChatDefinition = ChatDefinition(
        roleDefinition = OpenAiRoleDefinition(),
        parameterDefinition = ChatParameterDefinition(chatParameters)
    )

    override val completionDefinition: CompletionDefinition =
        CompletionDefinition(CompletionParameterDefinition(completionParameters))

    override val embeddingDefinition: EmbeddingDefinition =
        EmbeddingDefinition(EmbeddingParameterDefinition(emptySet()))

    /**
     * Each default argument points at the outer object's definition, so a subclass states only the
     * definitions it overrides.
     */
    abstract class OpenAiDefinitionsImpl(
        override val chatDefinition: ChatDefinition = OpenAIDefinitions.chatDefinition,
        override val completionDefinition: CompletionDefinition = OpenAIDefinitions.completionDefinition,
        override val embeddingDefinition: EmbeddingDefinition = OpenAIDefinitions.embeddingDefinition
    ) : FeatureDefinitions

    /**
     * Adds responseFormat to the shared chat keys and registers a reproduce modifier; role support
     * is taken from the shared chat definition.
     */
    internal object GPT4Turbo : OpenAiDefinitionsImpl(
        chatDefinition = ChatDefinition(
            OpenAIDefinitions.chatDefinition.roleDefinition,
            GPT4TurboParameterDefinition(chatParameters + LLMParameters.responseFormat),
            mapOf(
                LLMConfigurationOptions.reproduce to {
                    /**
                     * The reproduce option pins seed to 0 and temperature to 0.0 on the parameter
                     * builder it receives, chaining the two puts.
                     */
                    it.put(LLMParameters.seed, 0).put(LLMParameters.temperature, 0.0)
                },
            )
        )
    )

    /**
     * Accepts the GPT4Turbo keys plus predictedOutput, with the same reproduce modifier.
     */
    internal object GPT4o : OpenAiDefinitionsImpl(
        chatDefinition = ChatDefinition(
            roleDefinition = OpenAIDefinitions.chatDefinition.roleDefinition,
            parameterDefinition = GPT4oParameterDefinition(chatParameters + LLMParameters.responseFormat + LLMParameters.predictedOutput),
            modifiers = mapOf(
                LLMConfigurationOptions.reproduce to {
                    it.put(LLMParameters.seed, 0).put(LLMParameters.temperature, 0.0)
                },
            )
        )
    ) {
        // Multimodal variant: starts from the GPT4o chat keys and removes functions and
        // functionCall, so function calling is not declared for multimodal chats, and limits media
        // via GPT4OMediaDataDefinition.
        val multimodalChatDefinition: MultimodalChatDefinition = MultimodalChatDefinition(
            roleDefinition = OpenAiRoleDefinition(),
            mediaDataDefinition = GPT4OMediaDataDefinition,
            parameterDefinition = GPT4oParameterDefinition(
                chatParameters + LLMParameters.responseFormat + LLMParameters.predictedOutput
                    - LLMParameters.functions - LLMParameters.functionCall
            ),
            modifiers = mapOf(
                LLMConfigurationOptions.reproduce to {
                    it.put(LLMParameters.seed, 0).put(LLMParameters.temperature, 0.0)
                },
            )
        )
    }

    /**
     * Omits the Function role and all temperature and topP keys, allowing only length, seed,
     * responseFormat, reasoningEffort and numberOfChoices.
     */
    internal object O1 : OpenAiDefinitionsImpl(
        chatDefinition = run {
            val roles = setOf(LLMChatRole.User, LLMChatRole.Assistant, LLMChatRole.System)
            val parameters = setOf<Key>(
                LLMParameters.length,
                LLMParameters.seed,
                LLMParameters.responseFormat,
                LLMParameters.reasoningEffort,
                LLMParameters.numberOfChoices
            )
            ChatDefinition(OpenAiRoleDefinition(roles), O1ParameterDefinition(parameters))
        },
    )

    /**
     * Narrowest role set here, User and Assistant only, so System messages are not declared as
     * supported.
     */
    internal object O1Mini : OpenAiDefinitionsImpl(
        chatDefinition = run {
            val roles = setOf(LLMChatRole.User, LLMChatRole.Assistant)
            // All three keys are long-valued, hence the Key.Long element type.
            val parameters = setOf<Key.Long>(LLMParameters.length, LLMParameters.seed, LLMParameters.numberOfChoices)
            ChatDefinition(OpenAiRoleDefinition(roles), O1ParameterDefinition(parameters))
        }
    )

    /**
     * Shares O1ParameterDefinition with O1 but allows topP and drops numberOfChoices.
     */
    internal object O3Mini : OpenAiDefinitionsImpl(
        chatDefinition = run {
            val roles = setOf(LLMChatRole.User, LLMChatRole.Assistant, LLMChatRole.System)
            val parameters = setOf<Key>(
                LLMParameters.topP,
                LLMParameters.length,
                LLMParameters.seed,
                LLMParameters.responseFormat,
                LLMParameters.reasoningEffort
            )

            ChatDefinition(OpenAiRoleDefinition(roles), O1ParameterDefinition(parameters))
        },
    )

    /**
     * Keeps the Function role and function-calling keys, paired with its own
     * GPT4_5ParameterDefinition.
     */
    internal object GPT4_5 : OpenAiDefinitionsImpl(
        chatDefinition = run {
            val roles = setOf(LLMChatRole.User, LLMChatRole.Assistant, LLMChatRole.System, LLMChatRole.Function)
            val parameters = setOf<Key>(
                LLMParameters.topP,
                LLMParameters.length,
                LLMParameters.seed,
                LLMParameters.temperature,
                LLMParameters.responseFormat,
                LLMParameters.numberOfChoices,
                LLMParameters.functionCall,
                LLMParameters.functions
            )

            ChatDefinition(OpenAiRoleDefinition(roles), GPT4_5ParameterDefinition(parameters))
        },
    )

    /**
     * Overrides only the embedding definition, whose sole allowed key is dimension; chat and
     * completion fall back to the shared defaults.
     */
    internal object Text3Embedding : OpenAiDefinitionsImpl(
        embeddingDefinition = EmbeddingDefinition(
            Text3EmbeddingParameterDefinition(setOf(LLMParameters.dimension))
        )
    )

    /**
     * Overrides the chat definition with default roles and the listed keys, built through
     * EmbeddingParameterDefinition.
     */
    internal object Ada : OpenAiDefinitionsImpl(
        chatDefinition = run {
            ChatDefinition(
                OpenAiRoleDefinition(),
                EmbeddingParameterDefinition(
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
        }
    )

    /**
     * With no arguments it supplies the shared roles and multimodal roles; models passing a role
     * set still get the shared multimodal roles.
     */
    private class OpenAiRoleDefinition(
        override val supportedRoles: Set<LLMChatRole> = OpenAIDefinitions.roles,
        override val supportedMultiModalRoles: Set<LLMMultiModalChatRole> = OpenAIDefinitions.multiModalRoles
    ) : RoleDefinition

    /**
     * Media limits used only by the GPT4o multimodal definition.
     */
    private object GPT4OMediaDataDefinition : MediaDataDefinition {
        /**
         * 20 * 1024 * 1024 evaluates to 20,971,520.
         */
        override val maxSize: Long = 20 * 1024 * 1024

        /**
         * Typed Nothing? so the value can only ever be null.
         */
        override val maxNumber: Nothing? = null

        override val supportedTypes: Set<ContentType> = setOf(
            ContentType.Image.PNG,
            ContentType.Image.JPEG,
            ContentType.Image.WebP
        )
    }
}

// Replacement for outside code: what a model accepts for each of its features.
package ai.grazie.model.llm.definitions

import ai.grazie.model.cloud.ContentType
import ai.grazie.model.cloud.exceptions.requireOrBadRequest
import ai.grazie.model.llm.chat.LLMChatRole
import ai.grazie.model.llm.chat.multimodal.LLMMultiModalChatRole
import ai.grazie.model.llm.parameters.LLMConfigurationOptions
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.utils.attributes.Attributes

interface FeatureDefinitions {
    val chatDefinition: ChatDefinition
    val completionDefinition: CompletionDefinition
    val embeddingDefinition: EmbeddingDefinition
}

interface ParameterDefinition {
    val supportedParameters: Set<Attributes.Key>

    /** Refuses (bad request) a parameter outside [supportedParameters]. */
    fun validateParameters(name: String, parameters: Attributes, profile: LLMProfile) {
        val supported = supportedParameters.map { it.fqdn }.toSet()
        parameters.values.keys.forEach { fqdn ->
            requireOrBadRequest(fqdn in supported) { "Parameter $fqdn is not supported by $name of ${profile.id}" }
        }
    }
}

interface RoleDefinition {
    val supportedRoles: Set<LLMChatRole>
    val supportedMultiModalRoles: Set<LLMMultiModalChatRole>
}

interface MediaDataDefinition {
    val maxSize: Long
    val maxNumber: Int?
    val supportedTypes: Set<ContentType>
}

class ChatDefinition(
    val roleDefinition: RoleDefinition,
    val parameterDefinition: ParameterDefinition,
    val modifiers: Map<LLMConfigurationOptions, (Attributes) -> Attributes> = emptyMap(),
)

class MultimodalChatDefinition(
    val roleDefinition: RoleDefinition,
    val mediaDataDefinition: MediaDataDefinition,
    val parameterDefinition: ParameterDefinition,
    val modifiers: Map<LLMConfigurationOptions, (Attributes) -> Attributes> = emptyMap(),
)

class CompletionDefinition(val parameterDefinition: ParameterDefinition)

class EmbeddingDefinition(val parameterDefinition: ParameterDefinition)

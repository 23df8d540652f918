// Replacement for outside code: the YAML descriptors of a Velocity template library (Jackson).
package ai.grazie.tasks.provider.prompt.velocity.resources.model

import ai.grazie.tasks.provider.prompt.velocity.resources.lib.VelocityFunctionTagDescriptor
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import com.fasterxml.jackson.databind.JsonNode

/** One file `tasks/<any>.yaml`; each tag's `template` is relative to that file. */
data class VelocityModelTaskDescriptor(
    val name: String,
    val description: String,
    val parameters: JsonNode,
    val tags: List<VelocityModelTaskTagDescriptor>,
    val experimental: Boolean = false,
    val hidden: Boolean = false,
    val inChatTaskBehavior: VelocityModelInChatTaskBehavior? = null,
)

/** One file `chat-tasks/<any>.yaml`. */
data class VelocityModelChatTaskDescriptor(
    val name: String,
    val description: String,
    val parameters: Parameters,
    val tags: List<VelocityModelChatTaskTagDescriptor>,
    val experimental: Boolean = false,
) {
    data class Parameters(val taskSchema: JsonNode, val sharedSchemas: Map<String, JsonNode> = emptyMap())
}

interface VelocityModelBaseTaskTagDescriptor {
    val tag: String
    val model: String
    val template: String
    val experimental: Boolean
    val modelParameters: ModelParameters?

    data class ModelParameters(
        val temperature: Double? = null,
        val length: Long? = null,
        val stop: String? = null,
        val topP: Double? = null,
        val topK: Long? = null,
    )
}

data class VelocityModelTaskTagDescriptor(
    override val tag: String,
    override val model: String,
    override val template: String,
    override val experimental: Boolean = false,
    override val modelParameters: VelocityModelBaseTaskTagDescriptor.ModelParameters? = null,
    val postProcessors: List<VelocityModelPostProcessorDescriptor> = emptyList(),
) : VelocityModelBaseTaskTagDescriptor

data class VelocityModelChatTaskTagDescriptor(
    override val tag: String,
    override val model: String,
    override val template: String,
    override val experimental: Boolean = false,
    override val modelParameters: VelocityModelBaseTaskTagDescriptor.ModelParameters? = null,
    val functions: List<VelocityFunctionTagDescriptor>? = null,
) : VelocityModelBaseTaskTagDescriptor

data class VelocityModelInChatTaskBehavior(
    val dropChatTaskPrompt: Boolean = true,
    val dropChatHistory: Boolean = false,
    val functions: List<String>? = null,
    val dominate: Boolean = false,
)

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(VelocityModelPostProcessorDescriptor.RemoveQuotes::class, name = "RemoveQuotes"),
    JsonSubTypes.Type(VelocityModelPostProcessorDescriptor.RemoveFramingWhitespaces::class, name = "RemoveFramingWhitespaces"),
    JsonSubTypes.Type(VelocityModelPostProcessorDescriptor.ExtractFencedCodeBlockContent::class, name = "ExtractFencedCodeBlockContent"),
    JsonSubTypes.Type(VelocityModelPostProcessorDescriptor.RemovePlainSurroundings::class, name = "RemovePlainSurroundings"),
    JsonSubTypes.Type(VelocityModelPostProcessorDescriptor.RemoveRegexpSurroundings::class, name = "RemoveRegexpSurroundings"),
    JsonSubTypes.Type(VelocityModelPostProcessorDescriptor.RemoveContextOverlaps::class, name = "RemoveContextOverlaps"),
)
sealed class VelocityModelPostProcessorDescriptor {
    data object RemoveQuotes : VelocityModelPostProcessorDescriptor()
    data object RemoveFramingWhitespaces : VelocityModelPostProcessorDescriptor()
    data object ExtractFencedCodeBlockContent : VelocityModelPostProcessorDescriptor()

    data class RemovePlainSurroundings(val surroundings: List<Surrounding>) : VelocityModelPostProcessorDescriptor() {
        data class Surrounding(val prefix: String, val suffix: String)
    }

    data class RemoveRegexpSurroundings(val surroundings: List<Surrounding>) : VelocityModelPostProcessorDescriptor() {
        data class Surrounding(val prefix: Affix? = null, val suffix: Affix? = null)
        data class Affix(val pattern: String, val maxMatchLength: Int? = null)
    }

    data class RemoveContextOverlaps(
        val maxOverlapLength: Int? = null,
        val prefixParamName: String? = null,
        val suffixParamName: String? = null,
    ) : VelocityModelPostProcessorDescriptor()
}

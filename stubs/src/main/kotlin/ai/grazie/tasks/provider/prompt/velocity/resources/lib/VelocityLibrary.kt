// Replacement for outside code: a Velocity template library as read from its descriptors.
package ai.grazie.tasks.provider.prompt.velocity.resources.lib

import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityModelChatTaskDescriptor
import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityModelChatTaskTagDescriptor
import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityModelTaskDescriptor
import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityModelTaskTagDescriptor
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.JsonNode
import kotlinx.serialization.json.JsonObject
import java.nio.file.Path

class VelocityLibrary(
    val tasks: List<VelocityTask>,
    val chatTasks: List<VelocityChatTask>,
    val functions: Map<String, VelocityFunction>,
)

/** [Tag.promptPath]s are relative to the library root. */
class VelocityTask(val descriptor: VelocityModelTaskDescriptor, val parameters: JsonObject, val tagPriorities: List<Tag>) {
    class Tag(val descriptor: VelocityModelTaskTagDescriptor, val promptPath: Path)
}

class VelocityChatTask(val descriptor: VelocityModelChatTaskDescriptor, val parameters: Parameters, val tagPriorities: List<Tag>) {
    class Parameters(val taskSchema: JsonObject, val sharedSchemas: Map<String, JsonObject>)
    class Tag(val descriptor: VelocityModelChatTaskTagDescriptor, val promptPath: Path) {
        val functions: List<VelocityFunctionTagDescriptor>? get() = descriptor.functions
    }
}

data class VelocityFunctionTagDescriptor(val functionName: String, val tagName: String = "default")

/** One file `functions/<function name>.yaml`: `tags:` in priority order. */
class VelocityFunction(@JsonProperty("tags") val tagPriorities: List<Tag>) {
    class Tag(val tag: Id, val implementation: Implementation)
    class Id(val tagName: String, val llmProfileId: String)
    /** `parameters:` the JSON schema of the function's arguments. */
    class Implementation(val description: String, @JsonProperty("parameters") schema: JsonNode) {
        val parameters: String = schema.toString()
    }
}

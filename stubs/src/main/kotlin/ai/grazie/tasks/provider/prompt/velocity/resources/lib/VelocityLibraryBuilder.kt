// Replacement for outside code: reads a template library's YAML descriptors into a VelocityLibrary.
package ai.grazie.tasks.provider.prompt.velocity.resources.lib

import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityModelChatTaskDescriptor
import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityModelTaskDescriptor
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.nameWithoutExtension
import kotlin.io.path.readText

class VelocityLibraryBuilder(private val walker: VelocityLibraryWalker) {
    private val mapper = ObjectMapper(YAMLFactory()).registerModule(KotlinModule.Builder().build())
    private val root = Paths.get(walker.rootUri)

    fun build(): VelocityLibrary = VelocityLibrary(
        tasks = walker.descriptors("tasks").map { file ->
            val d = mapper.readValue<VelocityModelTaskDescriptor>(file.readText())
            VelocityTask(d, d.parameters.toJson(), d.tags.map { VelocityTask.Tag(it, prompt(file, it.template)) })
        },
        chatTasks = walker.descriptors("chat-tasks").map { file ->
            val d = mapper.readValue<VelocityModelChatTaskDescriptor>(file.readText())
            val parameters = VelocityChatTask.Parameters(d.parameters.taskSchema.toJson(), d.parameters.sharedSchemas.mapValues { it.value.toJson() })
            VelocityChatTask(d, parameters, d.tags.map { VelocityChatTask.Tag(it, prompt(file, it.template)) })
        },
        functions = walker.descriptors("functions").associate { it.nameWithoutExtension to mapper.readValue<VelocityFunction>(it.readText()) },
    )

    private fun prompt(descriptor: Path, template: String): Path = root.relativize(descriptor.resolveSibling(template).normalize())

    private fun JsonNode.toJson(): JsonObject = Json.parseToJsonElement(toString()).jsonObject
}

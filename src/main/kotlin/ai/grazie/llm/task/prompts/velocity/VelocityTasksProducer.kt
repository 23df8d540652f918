/*
 * Turns the task, chat-task and function descriptors of a Velocity library into runnable Task
 * objects. produce builds the function map once, then the plain prompt tasks, then the chat tasks.
 * Each descriptor yields one task per entry in tagPriorities, followed by a default task that
 * registers every one of those tag tasks under an always-true rule. Tag tasks share the injected
 * template engine for prompts, and each gets a profile-id getter in which the model "*" defers to
 * getGenericModel. The same function map is handed to every chat tag task.
 */
package ai.grazie.llm.task.prompts.velocity

import ai.grazie.llm.task.prompts.common.LLMPromptTask
import ai.grazie.llm.task.prompts.common.chat.ChatTask
import ai.grazie.llm.task.prompts.common.chat.InChatTaskBehavior
import ai.grazie.llm.task.prompts.common.chat.LLMFunctionDescriptor
import ai.grazie.llm.task.prompts.common.chat.LLMFunctionTag
import ai.grazie.llm.task.prompts.common.chat.LLMFunctionTagDescriptor
import ai.grazie.llm.task.prompts.common.chat.TaggedLLMFunction
import ai.grazie.llm.task.prompts.common.utils.postprocessor.NoOpPostProcessor
import ai.grazie.llm.task.prompts.common.utils.postprocessor.PostProcessor
import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.chat.function.LLMFunctionParameters
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.task.Task
import ai.grazie.model.task.tag
import ai.grazie.model.task.id.Hidden
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.model.task.id.TaskTagDescriptor
import ai.grazie.model.task.library.v2.Default
import ai.grazie.model.task.library.v2.DefaultExperimental
import ai.grazie.model.task.library.v2.DefaultHidden
import ai.grazie.model.task.validation.TaskSchema
import ai.grazie.tasks.core.impl.DefaultTask
import ai.grazie.tasks.core.impl.DefaultTaskConfiguration
import ai.grazie.tasks.core.impl.TaskRules
import ai.grazie.tasks.provider.prompt.velocity.resources.lib.VelocityChatTask
import ai.grazie.tasks.provider.prompt.velocity.resources.lib.VelocityFunction
import ai.grazie.tasks.provider.prompt.velocity.resources.lib.VelocityFunctionTagDescriptor
import ai.grazie.tasks.provider.prompt.velocity.resources.lib.VelocityLibrary
import ai.grazie.tasks.provider.prompt.velocity.resources.lib.VelocityTask
import ai.grazie.tasks.provider.prompt.velocity.resources.lib.VelocityTemplateEngine
import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityModelBaseTaskTagDescriptor
import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityModelChatTaskDescriptor
import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityModelChatTaskTagDescriptor
import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityModelInChatTaskBehavior
import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityModelPostProcessorDescriptor
import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityModelTaskDescriptor
import ai.grazie.tasks.provider.prompt.velocity.resources.model.VelocityModelTaskTagDescriptor
import ai.grazie.tasks.provider.schema.json.JsonChatTaskSchema
import ai.grazie.tasks.provider.schema.json.JsonTaskSchema
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.json.JSONObject
import java.nio.file.Path

/**
 * Holds no mutable state, so produce can be called more than once. getGenericModel is not called
 * here; it is only stored in getters and invoked later by whoever resolves a "*" model, and it may
 * yield null.
 */
public class VelocityTasksProducer(
    private val library: VelocityLibrary,
    private val templateEngine: VelocityTemplateEngine,
    private val defaultTaskConfiguration: DefaultTaskConfiguration,
    private val getGenericModel: () -> LLMProfileID?,
) {
    /**
     * The result lists all plain tasks before all chat tasks. Within each descriptor, the order is
     * its tag tasks followed by its default task.
     */
    public fun produce(): List<Task> {
        val functionLibrary = readFunctionLibrary()

        return buildList {
            addAll(produceTasks())
            addAll(produceChatTasks(functionLibrary))
        }
    }

    /**
     * For a descriptor with tags A and B, this yields [A task, B task, default task].
     */
    private fun produceTasks(): List<Task> = library.tasks.flatMap { vtyTask ->
        val task = vtyTask.descriptor
        // One name descriptor is shared by the tag tasks and the default task, so they all appear
        // under the same task name.
        val nameDescriptor = VelocityTaskNameDescriptor(task.name)
        val schema = JsonTaskSchema(vtyTask.parameters)

        // The tagPriorities order is kept here, and createDefaultTask adds its rules in this same
        // order.
        val tagTasks = vtyTask.tagPriorities.map {
            createTagTask(it, nameDescriptor, task.experimental, task.inChatTaskBehavior, schema)
        }

        // The descriptor's hidden flag reaches only the default task; tag tasks get their
        // visibility from buildTagDescriptor.
        val defaultTask = createDefaultTask(
            nameDescriptor = nameDescriptor,
            schema = schema,
            taskDescription = task.description,
            tagTasks = tagTasks,
            experimental = task.experimental,
            hidden = task.hidden
        )

        tagTasks + defaultTask
    }

    private fun produceChatTasks(functionLibrary: Map<String, LLMFunctionDescriptor>): List<Task> =
        library.chatTasks.flatMap { vtyChatTask ->
            val task = vtyChatTask.descriptor
            val nameDescriptor = VelocityTaskNameDescriptor(task.name)
            // The chat schema combines the task's own schema with the shared schemas from the chat
            // task's parameters.
            val schema = JsonChatTaskSchema(vtyChatTask.parameters.taskSchema, vtyChatTask.parameters.sharedSchemas)

            val tagTasks = vtyChatTask.tagPriorities.map {
                createChatTagTask(
                    vtyTag = it,
                    nameDescriptor = nameDescriptor,
                    functionLibrary = functionLibrary,
                    taskIsExperimental = task.experimental,
                    schema = schema,
                )
            }

            // Because hidden is fixed to false, a chat task's default is never DefaultHidden, only
            // DefaultExperimental or Default.
            val defaultTask = createDefaultTask(
                nameDescriptor = nameDescriptor,
                schema = schema,
                taskDescription = task.description,
                tagTasks = tagTasks,
                experimental = task.experimental,
                hidden = false
            )

            tagTasks + defaultTask
        }

    /**
     * Each function name maps to one descriptor, which holds one TaggedLLMFunction per tag
     * priority of that function. All of those implementations carry the same function name but may
     * differ in description, parameters and model.
     */
    internal fun readFunctionLibrary(): Map<String, LLMFunctionDescriptor> = library.functions
        .map { (functionName, descriptor) ->
            functionName to LLMFunctionDescriptor(
                implementations = descriptor.tagPriorities.map {
                    // The tag's profile id is resolved through profileIdGetter, so "*" here also
                    // defers to the generic model supplier at call time.
                    TaggedLLMFunction(
                        tag = LLMFunctionTag(
                            name = it.tag.tagName,
                            getProfileId = profileIdGetter(it.tag.llmProfileId)
                        ),
                        implementation = LLMFunction(
                            name = functionName,
                            description = it.implementation.description,
                            parameters = LLMFunctionParameters(
                                JSONObject(definition = it.implementation.parameters),
                            )
                        )
                    )
                }
            )
        }
        .toMap()

    // "*" stands for the generic model
    private fun profileIdGetter(profileId: String) = if (profileId == "*") getGenericModel
    else {
        { LLMProfileID(profileId) }
    }

    /**
     * Builds the per-tag prompt task. Its schema and name are shared with the sibling tags of the
     * same descriptor.
     */
    private fun createTagTask(
        vtyTag: VelocityTask.Tag,
        nameDescriptor: TaskNameDescriptor,
        taskIsExperimental: Boolean,
        inChatTaskBehavior: VelocityModelInChatTaskBehavior?,
        schema: TaskSchema,
    ): LLMPromptTask {
        val tag = vtyTag.descriptor

        // Visibility merges the task-level and tag-level experimental flags; see
        // buildTagDescriptor.
        val tagDescriptor = buildTagDescriptor(taskIsExperimental, tag.experimental, tag.tag)
        val prompt = buildTaskVelocityLLMPrompt(vtyTag.promptPath)
        val getProfileId = profileIdGetter(tag.model)
        val attributes = buildLLMParameters(tag)
        // Post-processors are mapped one to one and in the same order, and a null entry becomes
        // the no-op processor.
        val postProcessors = tag.postProcessors.map { buildPostProcessor(it) }
        // If the descriptor gives no in-chat behaviour, the default-constructed InChatTaskBehavior
        // is used.
        val behavior = inChatTaskBehavior?.toTaskBehaviour() ?: InChatTaskBehavior()

        return LLMPromptTask(
            nameDescriptor = nameDescriptor,
            tagDescriptor = tagDescriptor,
            schema = schema,
            prompt = prompt,
            llmParameters = attributes,
            postProcessors = postProcessors,
            inChatTaskBehavior = behavior,
            getProfileId = getProfileId
        )
    }

    /**
     * Unlike createTagTask, this takes no post-processors or in-chat behaviour. It gets the whole
     * function library instead, and the tag picks from it by name.
     */
    private fun createChatTagTask(
        vtyTag: VelocityChatTask.Tag,
        nameDescriptor: TaskNameDescriptor,
        functionLibrary: Map<String, LLMFunctionDescriptor>,
        taskIsExperimental: Boolean,
        schema: JsonChatTaskSchema,
    ): ChatTask {
        val tag = vtyTag.descriptor

        val tagDescriptor = buildTagDescriptor(taskIsExperimental, tag.experimental, tag.tag)
        val prompt = buildTaskVelocityLLMPrompt(vtyTagPath = vtyTag.promptPath)
        val getProfileId = profileIdGetter(tag.model)
        val attributes = buildLLMParameters(tag)
        // When the tag lists no functions, null is passed through as is, not an empty list.
        val functions = vtyTag.functions?.map { LLMFunctionTagDescriptor(it.functionName, it.tagName) }

        return ChatTask(
            nameDescriptor = nameDescriptor,
            tagDescriptor = tagDescriptor,
            schema = schema,
            prompt = prompt,
            llmParameters = attributes,
            functions = functions,
            functionLibrary = functionLibrary,
            getProfileId = getProfileId,
        )
    }

    /**
     * Each of the five values is read with a safe call, so a tag with no modelParameters block
     * passes null for all of them.
     */
    private fun buildLLMParameters(tag: VelocityModelBaseTaskTagDescriptor) =
        Attributes.build {
            with(tag.modelParameters) {
                optDouble(LLMParameters.temperature.fqdn, this?.temperature)
                optLong(LLMParameters.length.fqdn, this?.length)
                optText(LLMParameters.stopToken.fqdn, this?.stop)
                optDouble(LLMParameters.topP.fqdn, this?.topP)
                optLong(LLMParameters.topK.fqdn, this?.topK)
            }
        }

    /**
     * Both branches return an anonymous Hidden descriptor, so every tag task is typed as Hidden.
     * Only the experimental value differs between them.
     */
    private fun buildTagDescriptor(
        taskIsExperimental: Boolean,
        tagIsExperimental: Boolean,
        tag: String
    ): TaskTagDescriptor {
        // Either flag is enough. With task=false and tag=true, experimental is true; only
        // false/false gives false.
        return if (taskIsExperimental || tagIsExperimental) {
            object : Hidden {
                override val tag: String = tag
                override val experimental: Boolean = true
            }
        } else {
            object : Hidden {
                override val tag: String = tag
                override val experimental: Boolean = false
            }
        }
    }

    /**
     * The Path is stored as its string form, and the template is resolved later through the shared
     * templateEngine.
     */
    private fun buildTaskVelocityLLMPrompt(
        vtyTagPath: Path,
    ): VelocityLLMPrompt = VelocityLLMPrompt(
        templatePath = vtyTagPath.toString(),
        templateEngine = templateEngine
    )

    /**
     * Builds the fallback task for a descriptor, using the injected default configuration and the
     * descriptor's description text.
     */
    private fun createDefaultTask(
        nameDescriptor: TaskNameDescriptor,
        schema: TaskSchema,
        taskDescription: String,
        tagTasks: List<Task>,
        experimental: Boolean,
        hidden: Boolean,
    ): Task {
        // Hidden is checked before experimental. So hidden=true and experimental=true gives
        // DefaultHidden, and hidden=false and experimental=true gives DefaultExperimental.
        val tagDescriptor: TaskTagDescriptor = when {
            hidden -> DefaultHidden
            experimental -> DefaultExperimental
            else -> Default
        }

        return DefaultTask.build(
            nameDescriptor = nameDescriptor,
            tagDescriptor = tagDescriptor,
            schema = schema,
            configuration = defaultTaskConfiguration,
            description = taskDescription
        ) {
            // Each tag task is added with an always-true rule in tagPriorities order, keyed by
            // that task's tag, so the default task can refer to every tag variant.
            tagTasks.forEach { task ->
                add(TaskRules.AlwaysTrueTaskRule, tag(task))
            }
        }
    }

    private fun buildPostProcessor(
        descriptor: VelocityModelPostProcessorDescriptor?
    ): PostProcessor {
        // A missing descriptor falls back to the no-op post-processor.
        descriptor ?: return NoOpPostProcessor

        // A present descriptor builds its own processor through instantiate.
        return descriptor.instantiate()
    }

    /**
     * Copies the four model fields one to one into the runtime behaviour type.
     */
    private fun VelocityModelInChatTaskBehavior.toTaskBehaviour() = InChatTaskBehavior(
        dropChatTaskPrompt = dropChatTaskPrompt,
        dropChatHistory = dropChatHistory,
        functions = functions,
        dominate = dominate
    )
}

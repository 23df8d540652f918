/*
 * Runs an LLMPrompt as a single chat request and streams the answer as task data. The executor
 * first checks that the task has a profile id whose chats the context's provider supports.
 * Execution then fetches that chat service, renders the prompt with the parameters, trims it to
 * the profile's limits, sends it with llmParameters as config, converts each streamed item and
 * runs the post-processors. The profile id is read through getProfileId on every access, so it is
 * never cached.
 */
package ai.grazie.llm.task.prompts.common

import ai.grazie.llm.task.prompts.common.chat.InChatTaskBehavior
import ai.grazie.llm.task.prompts.common.utils.postprocessor.PostProcessor
import ai.grazie.llm.task.prompts.common.utils.postprocessor.postProcess
import ai.grazie.llm.task.prompts.common.utils.toLLMChat
import ai.grazie.llm.task.prompts.common.utils.trimming.CombinedTrimmer
import ai.grazie.llm.task.prompts.common.utils.trimming.getTrimInfo
import ai.grazie.llm.utils.transformation.toLLMConfig
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamFunctionCall
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.data.stream.LLMStreamUsageData
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.task.data.v3.TaskStreamData
import ai.grazie.model.task.data.v3.TaskStreamFunctionCall
import ai.grazie.model.task.data.v3.TaskStreamQuotaMetaData
import ai.grazie.model.task.data.v3.TaskStreamText
import ai.grazie.model.task.engine.ExecutableTask
import ai.grazie.model.task.engine.TargetTask
import ai.grazie.model.task.engine.TaskExecutionContext
import ai.grazie.model.task.engine.TasksExecutor
import ai.grazie.model.task.id
import ai.grazie.model.task.id.TaskModelID
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.model.task.id.TaskTagDescriptor
import ai.grazie.model.task.validation.TaskSchema
import ai.grazie.tasks.core.engine.InstanceTasksExecutor
import ai.grazie.tasks.core.engine.RootDataLoaderContextParam.rootDataLoader
import ai.grazie.tasks.core.engine.TasksLLMServiceProviderParam.llmServiceProvider
import ai.grazie.tasks.core.getChatServiceOrFail
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.data.DataHolder

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Renders its prompt, trims it to the model's limit and streams the model's answer through the
 * post-processors
 */
public class LLMPromptTask(
    override val nameDescriptor: TaskNameDescriptor,
    override val tagDescriptor: TaskTagDescriptor,
    override val schema: TaskSchema,
    public val prompt: LLMPrompt,
    public val llmParameters: Attributes = Attributes.empty,
    public val postProcessors: List<PostProcessor> = listOf(),
    public val inChatTaskBehavior: InChatTaskBehavior = InChatTaskBehavior(),
    public val getProfileId: () -> LLMProfileID?,
) : ExecutableTask, TargetTask {

    /**
     * Null when getProfileId returns null; otherwise a new TaskModelID is built from the id on
     * each read.
     */
    override val modelID: TaskModelID?
        get() = getProfileId()?.let { TaskModelID(it.id) }

    /**
     * Each task instance gets its own executor.
     */
    override val executor: TasksExecutor = Executor()

    public class Executor : InstanceTasksExecutor<LLMPromptTask>(LLMPromptTask::class) {

        override suspend fun doCanExecute(task: LLMPromptTask, context: TaskExecutionContext): Boolean {
            // A missing profile id makes the task non-executable rather than throwing.
            val llmProfile: LLMProfileID = task.getProfileId() ?: return false
            return context.llmServiceProvider.supportsChats(llmProfile)
        }

        override suspend fun doExecute(
            task: LLMPromptTask,
            parameters: DataHolder,
            context: TaskExecutionContext
        ): Flow<TaskStreamData> {
            // doExecute does not rely on doCanExecute having run: a null id throws
            // IllegalStateException naming the task.
            val llmProfile = checkNotNull(task.getProfileId()) { "Undefined LLM profile id for task ${id(task)}" }
            val chatService = context.llmServiceProvider.getChatServiceOrFail(llmProfile)
            // Limits come from the profile of the service actually returned, loaded through the
            // context's RootDataLoader.
            val trimInfo = chatService.profile.getTrimInfo(context.rootDataLoader)

            // Rendering gets no lazy chat history, and the trimmer receives the same llmParameters
            // that are later sent as config.
            val chat = CombinedTrimmer().trim(task.prompt.render(parameters, null), task.llmParameters, trimInfo).toLLMChat()

            // The flow is lazy: conversion and post-processing run only as it is collected, and
            // post-processors see the original task parameters.
            return chatService.chat(chat, task.llmParameters.toLLMConfig())
                .map { it.toTaskStreamData() }
                .postProcess(task.postProcessors, parameters)
        }

        // As a when expression this must cover every LLMStreamData kind, so adding a kind requires
        // a branch here; usage data becomes quota metadata.
        private fun LLMStreamData.toTaskStreamData(): TaskStreamData = when (this) {
            is LLMStreamText -> TaskStreamText(content)
            is LLMStreamFunctionCall -> TaskStreamFunctionCall(name, content)
            is LLMStreamUsageData -> TaskStreamQuotaMetaData(this)
        }
    }
}

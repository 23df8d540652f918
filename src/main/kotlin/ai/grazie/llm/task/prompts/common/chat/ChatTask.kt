/*
 * Turns a chat history passed as parameters into an LLMPromptTask and runs it through the
 * context's executor. prepareAdapter reads the "history" messages and rebuilds them as rendered
 * history entries. Each task-call message is resolved through the task registry, unwrapping
 * container tasks, and rendered against a lazily trimmed view of the entries before it. The newest
 * qualifying "defining task" can then supply post-processors, LLM parameters and a narrower
 * function list. The LLM profile comes from the getProfileId lambda, which is called again on
 * every access, so code that needs it fails or returns false when it yields null.
 */
package ai.grazie.llm.task.prompts.common.chat

import ai.grazie.llm.task.prompts.common.LLMPrompt
import ai.grazie.llm.task.prompts.common.LLMPromptTask
import ai.grazie.llm.task.prompts.common.LazyLLMChat
import ai.grazie.llm.task.prompts.common.utils.toIntermediateChatMessage
import ai.grazie.llm.task.prompts.common.utils.toLLMChat
import ai.grazie.llm.task.prompts.common.utils.postprocessor.PostProcessor
import ai.grazie.llm.task.prompts.common.utils.trimming.CombinedTrimmer
import ai.grazie.llm.task.prompts.common.utils.trimming.getTrimInfo
import ai.grazie.llm.task.prompts.common.utils.validation.validateChatTaskMessagesOrder
import ai.grazie.model.llm.chat.function.LLMFunction
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.task.data.v3.TaskStreamData
import ai.grazie.model.task.engine.ExecutableTask
import ai.grazie.model.task.engine.TargetTask
import ai.grazie.model.task.engine.TaskExecutionContext
import ai.grazie.model.task.engine.TasksExecutor
import ai.grazie.model.task.engine.requireOrTaskInvalidInputException
import ai.grazie.model.task.engine.taskInvalidInputException
import ai.grazie.model.task.id
import ai.grazie.model.task.id.TaskModelID
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.model.task.id.TaskTagDescriptor
import ai.grazie.model.task.library.v2.Default
import ai.grazie.model.task.library.v2.chat.TasksChat
import ai.grazie.model.task.library.v2.chat.TasksChatTaskCallMessage
import ai.grazie.model.task.validation.TaskSchema
import ai.grazie.tasks.core.engine.InstanceTasksExecutor
import ai.grazie.tasks.core.engine.TasksExecutorContextParam.executor
import ai.grazie.tasks.core.engine.TasksLLMServiceProviderParam.llmServiceProvider
import ai.grazie.tasks.core.getChatServiceOrFail
import ai.grazie.tasks.core.engine.RootDataLoaderContextParam.rootDataLoader
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.data.DataHolder
import ai.grazie.utils.json.JSON
import ai.grazie.llm.task.prompts.common.IntermediateMessage
import ai.grazie.model.task.Task
import ai.grazie.model.task.engine.ContainerTask
import ai.grazie.model.task.library.v2.taskId
import ai.grazie.tasks.core.engine.TasksRegistryContextParam
import ai.grazie.utils.data.fromMap
import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.runBlocking

/**
 * Converts a chat to an LLM prompt task and executes it
 */
public class ChatTask(
    override val nameDescriptor: TaskNameDescriptor,
    override val tagDescriptor: TaskTagDescriptor,
    override val schema: TaskSchema,
    public val prompt: LLMPrompt,
    public val llmParameters: Attributes = Attributes.empty,
    public val functions: List<LLMFunctionTagDescriptor>? = listOf(),
    private val functionLibrary: Map<String, LLMFunctionDescriptor> = mapOf(),
    private val getProfileId: () -> LLMProfileID?,
) : ExecutableTask, TargetTask {

    /**
     * Wraps the fixed profile ID in a lambda, so this constructor always produces a task with a
     * non-null profile.
     */
    @Deprecated(message = "in favour of primary constructor, since 30 Jan 2025")
    public constructor(
        nameDescriptor: TaskNameDescriptor,
        tagDescriptor: TaskTagDescriptor,
        schema: TaskSchema,
        prompt: LLMPrompt,
        profileID: LLMProfileID,
        llmParameters: Attributes = Attributes.empty,
        functions: List<LLMFunctionTagDescriptor>? = listOf(),
        functionLibrary: Map<String, LLMFunctionDescriptor> = mapOf(),
    ) : this(
        nameDescriptor,
        tagDescriptor,
        schema,
        prompt,
        llmParameters,
        functions,
        functionLibrary,
        getProfileId = { profileID }
    )

    /**
     * Throws IllegalStateException through profileIdOrError when getProfileId returns null.
     */
    @Deprecated(message = "since 30 Jan 2025")
    public val profileID: LLMProfileID get() = profileIdOrError()

    /**
     * Null when no profile is available; otherwise the profile's id becomes the model ID.
     */
    override val modelID: TaskModelID?
        get() = getProfileId()?.let { TaskModelID(it.id) }

    override val executor: TasksExecutor = Executor()

    public class Executor : InstanceTasksExecutor<ChatTask>(ChatTask::class) {

        override suspend fun doCanExecute(task: ChatTask, context: TaskExecutionContext): Boolean {
            // A missing profile makes the task unexecutable here instead of throwing, unlike the
            // other paths that call profileIdOrError.
            val chatLlmProfile: LLMProfileID = task.getProfileId() ?: return false
            return context.llmServiceProvider.supportsChats(chatLlmProfile)
        }

        override suspend fun doExecute(
            task: ChatTask,
            parameters: DataHolder,
            context: TaskExecutionContext
        ): Flow<TaskStreamData> {
            val promptTask = prepareAdapter(task, parameters, context)

            return context.executor.execute(promptTask, parameters, context)
        }

        @Suppress("CheckReturnValue")
        public suspend fun prepareAdapter(
            task: ChatTask,
            parameters: DataHolder,
            context: TaskExecutionContext
        ): LLMPromptTask {
            // "history" is required; an empty message list is rejected as invalid input before any
            // task resolution happens.
            val chat = parameters.getNonNull<TasksChat>("history")
            requireOrTaskInvalidInputException(chat.messages.isNotEmpty()) {
                "Chat shouldn't be empty"
            }

            val history = prepareChatHistory(task, parameters, chat, context)

            val prompt = ChatTaskLLMPrompt(task.prompt, history)
            // A defining task's post-processors replace the defaults, which are an empty list.
            val postProcessors = prompt.definingTask?.task?.postProcessors ?: DEFAULT_POST_PROCESSORS

            val llmParameters = getLlmParameters(prompt.definingTask, task, parameters)

            return LLMPromptTask(
                task.nameDescriptor,
                Default,
                task.schema,
                prompt,
                llmParameters,
                postProcessors,
                getProfileId = task.getProfileId
            )
        }

        private fun getLlmParameters(definingTask: DefiningTask?, task: ChatTask, parameters: DataHolder): Attributes {
            // The defining task's parameters fully replace the chat task's own; the two are not
            // merged.
            val llmParameters = definingTask?.task?.llmParameters ?: task.llmParameters

            val functions = buildFunctions(task, parameters, definingTask)
            // The functions entry is added only when at least one function survives filtering, so
            // an empty result leaves the parameters unchanged.
            return if (functions.isNotEmpty()) {
                llmParameters.put(
                    LLMParameters.functions,
                    Attributes.Value.Json(JSON.Default.string(functions))
                )
            } else {
                llmParameters
            }
        }

        private fun buildFunctions(
            task: ChatTask,
            parameters: DataHolder,
            definingTask: DefiningTask?,
        ): List<LLMFunction> {
            // The caller must pass "functions"; it acts as an allow-list of names.
            val names = parameters.getNonNull<List<String>>("functions")

            // A null functions list makes every library key a candidate, while an explicit empty
            // list allows none. Example: functions null, library {a, b}, names [b, c] gives [b].
            val availableFunctionsTags =
                (task.functions ?: task.functionLibrary.keys.map { k ->
                    LLMFunctionTagDescriptor(functionName = k)
                }).filter { functionTag ->
                    names.contains(functionTag.functionName)
                }

            // A defining task that lists functions narrows the set further; if it lists none,
            // every allowed tag is kept.
            val functionsTags =
                definingTask?.task?.inChatTaskBehavior?.functions?.let { contextFunctions ->
                    availableFunctionsTags.filter { contextFunctions.contains(it.functionName) }
                } ?: availableFunctionsTags

            // Evaluated before mapping, so a missing profile throws even when no tags remain.
            val llmProfile = task.profileIdOrError()
            return functionsTags.mapNotNull { tagDescriptor ->
                val functionDescriptor = task.functionLibrary[tagDescriptor.functionName]
                // Tags without a library entry are logged and dropped by mapNotNull rather than
                // failing the call.
                if (functionDescriptor == null) {
                    logger.error { "Function `${tagDescriptor.functionName}` is missing in library" }
                }

                functionDescriptor?.forTag(tagDescriptor, llmProfile)
            }
        }

        private suspend fun resolveTask(
            task: ChatTask,
            context: TaskExecutionContext,
            lastTask: TasksChatTaskCallMessage
        ): Pair<LLMPromptTask, DataHolder> {
            val chatLlmProfile = task.profileIdOrError()
            // Only an LLMPromptTask with the same profile as the chat is accepted; anything else,
            // including an unknown task name, becomes an invalid input exception.
            return context.resolve(lastTask) { it is LLMPromptTask && it.getProfileId() == chatLlmProfile }
                ?.let { (resolvedTask, parameters) -> (resolvedTask as? LLMPromptTask)?.let { it to parameters } }
                ?: taskInvalidInputException("Unable to find `${lastTask.taskName}` task compatible with the chat task `${id(task)}`")
        }

        private suspend fun prepareChatHistory(
            task: ChatTask,
            parameters: DataHolder,
            chat: TasksChat,
            context: TaskExecutionContext
        ): List<ChatTaskHistoryMessage> {
            val history = mutableListOf<ChatTaskHistoryMessage>()

            // Only the last 20 messages are processed. Each task-call message sees the entries
            // built so far as its preceding history. Example: with 25 messages, messages 6 to 25
            // are processed and the last 10 entries are returned.
            chat.messages.takeLast(20).forEach { message ->
                val historyMessage = when (message) {
                    is TasksChatTaskCallMessage ->
                        createTaskHistoryMessage(message, task, parameters, context, history)
                    else -> ChatTaskHistoryMessage.Simple(message, listOf(message.toIntermediateChatMessage()))
                }

                history.add(historyMessage)
            }

            return history.takeLast(HISTORY_SIZE_LIMIT)
        }

        private suspend fun createTaskHistoryMessage(
            message: TasksChatTaskCallMessage,
            chatTask: ChatTask,
            parameters: DataHolder,
            context: TaskExecutionContext,
            previousMessages: List<ChatTaskHistoryMessage>,
        ): ChatTaskHistoryMessage.Task {
            val (task, messageParameters) = resolveTask(chatTask, context, message)

            // Caps the preceding history at 9 entries, one below the limit, so each nested render
            // has a bounded input.
            val lazyChatHistory = createLazyChatHistory(
                chatTask, parameters, context,
                // don't get into a deep recursion
                previousMessages.takeLast(HISTORY_SIZE_LIMIT - 1)
            )

            // Renders the resolved prompt with the parameters left after container unwrapping, not
            // with the chat's own parameters.
            val messages = task.prompt.render(messageParameters, lazyChatHistory).messages

            return ChatTaskHistoryMessage.Task(message, messages, task)
        }

        private fun createLazyChatHistory(
            chatTask: ChatTask,
            chatTaskParameters: DataHolder,
            context: TaskExecutionContext,
            history: List<ChatTaskHistoryMessage>,
        ) = LazyLLMChat {
            // runBlocking lets the suspend calls run inside the non-suspending LazyLLMChat block.
            // It blocks whichever thread evaluates that block.
            runBlocking {
                // Unlike prepareAdapter, this prompt applies validateChatTaskMessagesOrder to its
                // messages.
                val prompt = ChatTaskLLMPrompt(chatTask.prompt, history) { validateChatTaskMessagesOrder(it) }

                val chatId = chatTask.profileIdOrError()
                val chatService = context.llmServiceProvider.getChatServiceOrFail(chatId)

                // Trim limits come from the chat service's profile, so the truncated history fits
                // the model the chat task targets.
                val trimInfo = chatService.profile.getTrimInfo(context.rootDataLoader)
                val llmParameters = getLlmParameters(prompt.definingTask, chatTask, chatTaskParameters)

                // The rendered chat is trimmed against the same LLM parameters the chat would
                // send, including any functions.
                CombinedTrimmer().trim(prompt.render(chatTaskParameters), llmParameters, trimInfo).toLLMChat()
            }
        }
    }

    private fun profileIdOrError(): LLMProfileID = checkNotNull(getProfileId()) {
        "Undefined LLM profile id for chat task ${id(task = this)}"
    }

    private companion object {
        /**
         * Bounds both the returned history and, minus one, the history handed to each nested task
         * render.
         */
        private const val HISTORY_SIZE_LIMIT: Int = 10

        private val DEFAULT_POST_PROCESSORS: List<PostProcessor> = listOf()
    }
}

private val logger = KotlinLogging.logger { }

/**
 * Scans from newest to oldest entry. The first task entry whose rendering qualifies is the only
 * candidate; earlier tasks are never considered. Example: with [non-dominating task, simple user
 * message], the user message sets the flag first, so null is returned.
 */
internal fun List<ChatTaskHistoryMessage>.findDefiningTask(): DefiningTask? {
    var followedByContentMessage = false

    for (idx in indices.reversed()) {
        val chatTaskPromptMessage = this[idx]

        when (chatTaskPromptMessage) {
            is ChatTaskHistoryMessage.Task -> {
                // Task entries that don't qualify are skipped and do not set the content flag.
                if (chatTaskPromptMessage.rendered.isPromptOfDefiningTask()) {
                    val task: LLMPromptTask = chatTaskPromptMessage.task
                    return DefiningTask(idx, task).takeIf {
                        // Equivalent to dominate || !followedByContentMessage: a dominating task
                        // wins even when newer user content follows it.
                        !(!task.inChatTaskBehavior.dominate && followedByContentMessage)
                    }
                }
            }

            is ChatTaskHistoryMessage.Simple -> {
                // Only simple messages with system, assistant or user content mark the candidate
                // as followed by content; function-only messages do not.
                if (chatTaskPromptMessage.rendered.containsContentMessages()) {
                    followedByContentMessage = true
                }
            }
        }
    }

    return null
}

private fun List<IntermediateMessage>.isPromptOfDefiningTask(): Boolean {
    // Any size other than one counts as defining, including an empty rendering. A single message
    // qualifies only if it is content.
    if (size != 1) return true
    return containsContentMessages()
}

/**
 * System, assistant and user messages are content; function calls and function responses are not.
 * The when covers every IntermediateMessage case.
 */
private fun List<IntermediateMessage>.containsContentMessages() = any {
    when (it) {
        is IntermediateMessage.System -> true
        is IntermediateMessage.Assistant -> true
        is IntermediateMessage.User -> true
        is IntermediateMessage.FunctionCall -> false
        is IntermediateMessage.FunctionResponse -> false
    }
}

internal suspend fun TaskExecutionContext.resolve(
    message: TasksChatTaskCallMessage,
    filter: (Task) -> Boolean,
): Pair<Task, DataHolder>? {
    // A task ID missing from the registry yields null instead of throwing.
    val task = TasksRegistryContextParam.getRegistry(this).get(message.taskId()) ?: return null

    // The message's raw parameter map becomes the starting parameters for unwrapping.
    return resolve(task, DataHolder.fromMap(message.parameters), filter)
}

private suspend fun TaskExecutionContext.resolve(
    task: Task,
    parameters: DataHolder,
    filter: (Task) -> Boolean,
): Pair<Task, DataHolder>? {
    var currentTask: Task? = task
    var currentParameters = parameters

    // Unwrap container tasks until a concrete task is reached
    while (currentTask is ContainerTask) {
        // Each container picks the next task and parameters. A null task ends the loop, and the
        // function then returns null.
        val (nextTask, nextParameters) = currentTask.resolve(this, currentParameters, filter)
        currentTask = nextTask
        currentParameters = nextParameters
    }

    // The filter applies only to the final concrete task, never to the containers passed through
    // on the way.
    return currentTask?.let { it to currentParameters }?.takeIf { filter(it.first) }
}

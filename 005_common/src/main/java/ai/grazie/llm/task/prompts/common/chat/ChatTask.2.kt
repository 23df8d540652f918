package ai.grazie.llm.task.prompts.common.chat

import ai.grazie.llm.task.prompts.common.IntermediateMessage
import ai.grazie.llm.task.prompts.common.LLMPromptTask
import ai.grazie.model.task.Task
import ai.grazie.model.task.engine.ContainerTask
import ai.grazie.model.task.engine.TaskExecutionContext
import ai.grazie.model.task.library.v2.chat.TasksChatTaskCallMessage
import ai.grazie.model.task.library.v2.taskId
import ai.grazie.tasks.core.engine.TasksRegistryContextParam
import ai.grazie.utils.data.DataHolder
import ai.grazie.utils.data.fromMap
import io.github.oshai.kotlinlogging.KotlinLogging

private val logger = KotlinLogging.logger { }

/**
 * Scans from newest to oldest; the latest task with a defining prompt decides the result, and
 * earlier tasks are never considered.
 */
internal fun List<ChatTaskHistoryMessage>.findDefiningTask(): DefiningTask? {
    var followedByContentMessage = false

    for (idx in indices.reversed()) {
        val chatTaskPromptMessage = this[idx]

        when (chatTaskPromptMessage) {
            is ChatTaskHistoryMessage.Task -> {
                if (chatTaskPromptMessage.rendered.isPromptOfDefiningTask()) {
                    val task: LLMPromptTask = chatTaskPromptMessage.task
                    return DefiningTask(idx, task).takeIf {
                        // A non-dominating task stops defining the chat once a later plain message
                        // has system, user or assistant content.
                        !(!task.inChatTaskBehavior.dominate && followedByContentMessage)
                    }
                }
            }

            is ChatTaskHistoryMessage.Simple -> {
                if (chatTaskPromptMessage.rendered.containsContentMessages()) {
                    followedByContentMessage = true
                }
            }
        }
    }

    return null
}

private fun List<IntermediateMessage>.isPromptOfDefiningTask(): Boolean {
    // An empty or multi-message render counts as defining; a single message counts only if it is
    // not a function call or response.
    if (size != 1) return true
    return containsContentMessages()
}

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
    val task = TasksRegistryContextParam.getRegistry(this).get(message.taskId()) ?: return null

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
        // A container may resolve to no task, which ends the loop and makes the result null.
        val (nextTask, nextParameters) = currentTask.resolve(this, currentParameters, filter)
        currentTask = nextTask
        currentParameters = nextParameters
    }

    // The filter is applied here only to the final concrete task.
    return currentTask?.let { it to currentParameters }?.takeIf { filter(it.first) }
}

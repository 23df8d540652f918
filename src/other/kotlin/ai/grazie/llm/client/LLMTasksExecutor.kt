package ai.grazie.llm.client

import ai.grazie.llm.api.LLMTaskAPI
import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TasksExecutor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Emits each response's current text as one string.
 */
internal class LLMTasksExecutor(private val client: SuspendableLLMClient) : TasksExecutor {
    // Streams the task over continuous SSE without reconnecting
    override suspend fun execute(call: TaskCall): Flow<String> = client.receiveContinuousSSE(
        LLMTaskAPI.Stream,
        LLMTaskAPI.Stream.Request(call.id, call.parameters)
    ).map { it.current }
}

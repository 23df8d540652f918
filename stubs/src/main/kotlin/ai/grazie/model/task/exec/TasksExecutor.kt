// Replacement for outside code: runs a task call, streaming its text.
package ai.grazie.model.task.exec

import kotlinx.coroutines.flow.Flow

fun interface TasksExecutor {
    suspend fun execute(call: TaskCall): Flow<String>
}

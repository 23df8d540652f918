// Replacement for outside code: a registry that hands the calls its roster takes to an executor.
package ai.grazie.model.task.registry

import ai.grazie.model.task.exec.TaskCall
import ai.grazie.model.task.exec.TasksExecutor
import ai.grazie.model.task.roster.TasksRoster
import kotlinx.coroutines.flow.Flow

class TasksProxyingRegistry(private val roster: TasksRoster, private val executor: TasksExecutor) : TasksRegistry {
    override suspend fun execute(call: TaskCall): Flow<String> {
        require(roster.accepts(call)) { "Task ${call.id} is not available" }
        return executor.execute(call)
    }
}

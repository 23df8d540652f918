// Replacement for outside code: the task kinds, execution context and errors of the in-process task engine.
package ai.grazie.model.task.engine

import ai.grazie.model.task.Task
import ai.grazie.model.task.data.v3.TaskStreamData
import ai.grazie.model.task.id.TaskModelID
import ai.grazie.utils.data.DataHolder
import kotlinx.coroutines.flow.Flow

/** A task run by its own [executor]. */
interface ExecutableTask : Task {
    val executor: TasksExecutor
}

/** A task bound to a model. */
interface TargetTask : Task {
    val modelID: TaskModelID?
}

/** A task standing for others: resolves to one of them (or none) with the parameters to run it with. */
interface ContainerTask : Task {
    suspend fun resolve(
        context: TaskExecutionContext,
        parameters: DataHolder,
        filter: (Task) -> Boolean,
    ): Pair<Task?, DataHolder>
}

interface TasksExecutor {
    suspend fun canExecute(task: Task, context: TaskExecutionContext): Boolean

    suspend fun execute(task: Task, parameters: DataHolder, context: TaskExecutionContext): Flow<TaskStreamData>
}

interface TasksProvider {
    val tasks: List<Task>
}

/** Values the engine hands to every task it runs, by typed key. */
class TaskExecutionContext(vararg params: Pair<Param<*>, Any>) {
    interface Param<T : Any>

    private val params = params.toMap()

    @Suppress("UNCHECKED_CAST")
    operator fun <T : Any> get(param: Param<T>): T =
        params[param] as T? ?: error("Missing task execution context parameter ${param::class.simpleName}")
}

class TaskInvalidInputException(message: String?, cause: Throwable? = null) : IllegalArgumentException(message, cause)

fun taskInvalidInputException(message: String?, cause: Throwable? = null): Nothing =
    throw TaskInvalidInputException(message, cause)

inline fun requireOrTaskInvalidInputException(cond: Boolean, value: () -> String) {
    if (!cond) taskInvalidInputException(value())
}

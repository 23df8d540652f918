// Replacement for outside code: the task kinds, execution context and errors of the in-process task engine.
package ai.grazie.model.task.engine

import ai.grazie.model.task.Task
import ai.grazie.model.task.data.v3.TaskStreamData
import ai.grazie.model.task.id.TaskModelID
import ai.grazie.utils.data.DataHolder
import kotlinx.coroutines.flow.Flow

/** A task run by its own [executor]. */
public interface ExecutableTask : Task {
    public val executor: TasksExecutor
}

/** A task bound to a model. */
public interface TargetTask : Task {
    public val modelID: TaskModelID?
}

/** A task standing for others: resolves to one of them (or none) with the parameters to run it with. */
public interface ContainerTask : Task {
    public suspend fun resolve(
        context: TaskExecutionContext,
        parameters: DataHolder,
        filter: (Task) -> Boolean,
    ): Pair<Task?, DataHolder>
}

public interface TasksExecutor {
    public suspend fun canExecute(task: Task, context: TaskExecutionContext): Boolean

    public suspend fun execute(task: Task, parameters: DataHolder, context: TaskExecutionContext): Flow<TaskStreamData>
}

public interface TasksProvider {
    public val tasks: List<Task>
}

/** Values the engine hands to every task it runs, by typed key. */
public class TaskExecutionContext(vararg params: Pair<Param<*>, Any>) {
    public interface Param<T : Any>

    private val params = params.toMap()

    @Suppress("UNCHECKED_CAST")
    public operator fun <T : Any> get(param: Param<T>): T =
        params[param] as T? ?: error("Missing task execution context parameter ${param::class.simpleName}")
}

public class TaskInvalidInputException(message: String?, cause: Throwable? = null) : IllegalArgumentException(message, cause)

public fun taskInvalidInputException(message: String?, cause: Throwable? = null): Nothing =
    throw TaskInvalidInputException(message, cause)

public inline fun requireOrTaskInvalidInputException(cond: Boolean, value: () -> String) {
    if (!cond) taskInvalidInputException(value())
}

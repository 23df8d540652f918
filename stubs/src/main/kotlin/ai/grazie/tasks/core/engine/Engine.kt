// Replacement for outside code: the in-process task engine — context parameters, executors.
package ai.grazie.tasks.core.engine

import ai.grazie.llm.services.LLMChatServiceProvider
import ai.grazie.model.task.Task
import ai.grazie.model.task.data.v3.TaskStreamData
import ai.grazie.model.task.engine.ContainerTask
import ai.grazie.model.task.engine.ExecutableTask
import ai.grazie.model.task.engine.TaskExecutionContext
import ai.grazie.model.task.engine.TasksExecutor
import ai.grazie.model.task.engine.taskInvalidInputException
import ai.grazie.model.task.id
import ai.grazie.model.task.id.TaskID
import ai.grazie.utils.data.DataHolder
import ai.grazie.utils.mpp.RootDataLoader
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

public object TasksExecutorContextParam : TaskExecutionContext.Param<TasksExecutor> {
    public val TaskExecutionContext.executor: TasksExecutor get() = this[TasksExecutorContextParam]
}

public object TasksLLMServiceProviderParam : TaskExecutionContext.Param<LLMChatServiceProvider> {
    public val TaskExecutionContext.llmServiceProvider: LLMChatServiceProvider get() = this[TasksLLMServiceProviderParam]
}

public object RootDataLoaderContextParam : TaskExecutionContext.Param<RootDataLoader> {
    public val TaskExecutionContext.rootDataLoader: RootDataLoader get() = this[RootDataLoaderContextParam]
}

public object TasksRegistryContextParam : TaskExecutionContext.Param<Map<TaskID, Task>> {
    public fun getRegistry(context: TaskExecutionContext): Map<TaskID, Task> = context[TasksRegistryContextParam]
}

/** Executor of the tasks of one class. */
public abstract class InstanceTasksExecutor<T : Task>(private val type: KClass<T>) : TasksExecutor {
    protected abstract suspend fun doCanExecute(task: T, context: TaskExecutionContext): Boolean

    protected abstract suspend fun doExecute(task: T, parameters: DataHolder, context: TaskExecutionContext): Flow<TaskStreamData>

    override suspend fun canExecute(task: Task, context: TaskExecutionContext): Boolean =
        type.isInstance(task) && doCanExecute(type.java.cast(task), context)

    override suspend fun execute(task: Task, parameters: DataHolder, context: TaskExecutionContext): Flow<TaskStreamData> =
        doExecute(type.java.cast(task), parameters, context)
}

/**
 * The engine: holds the tasks by id and the context it hands them, resolves container tasks and runs the
 * executable task they lead to with its own executor.
 */
public class EngineTasksExecutor(
    tasks: List<Task>,
    llmServiceProvider: LLMChatServiceProvider,
    rootDataLoader: RootDataLoader,
) : TasksExecutor {
    public val context: TaskExecutionContext = TaskExecutionContext(
        TasksExecutorContextParam to this,
        TasksLLMServiceProviderParam to llmServiceProvider,
        RootDataLoaderContextParam to rootDataLoader,
        TasksRegistryContextParam to tasks.associateBy { id(it) },
    )

    public suspend fun execute(id: TaskID, parameters: DataHolder): Flow<TaskStreamData> {
        val task = TasksRegistryContextParam.getRegistry(context)[id] ?: taskInvalidInputException("Unknown task `$id`")
        return execute(task, parameters, context)
    }

    override suspend fun canExecute(task: Task, context: TaskExecutionContext): Boolean =
        task is ContainerTask || task is ExecutableTask && task.executor.canExecute(task, context)

    override suspend fun execute(task: Task, parameters: DataHolder, context: TaskExecutionContext): Flow<TaskStreamData> {
        var current = task
        var currentParameters = parameters
        while (current is ContainerTask) {
            val (next, nextParameters) = current.resolve(context, currentParameters) { true }
            current = next ?: taskInvalidInputException("No task to run for `${id(current)}`")
            currentParameters = nextParameters
        }
        check(current is ExecutableTask && current.executor.canExecute(current, context)) {
            "Task `${id(current)}` cannot be executed"
        }
        return current.executor.execute(current, currentParameters, context)
    }
}

// Replacement for outside code: the default task of a task name, resolving to one of its tag tasks.
package ai.grazie.tasks.core.impl

import ai.grazie.model.task.Task
import ai.grazie.model.task.engine.ContainerTask
import ai.grazie.model.task.engine.ExecutableTask
import ai.grazie.model.task.engine.TaskExecutionContext
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.model.task.id.TaskTagDescriptor
import ai.grazie.model.task.validation.TaskSchema
import ai.grazie.tasks.core.engine.TasksRegistryContextParam
import ai.grazie.utils.data.DataHolder

/** [fallback]: a default task passes over a tag task that cannot run here (e.g. its model is not served) to the next one. */
data class DefaultTaskConfiguration(val fallback: Boolean = true)

object TaskRules {
    fun interface TaskRule {
        fun matches(parameters: DataHolder): Boolean
    }

    val AlwaysTrueTaskRule: TaskRule = TaskRule { true }
}

/** Resolves to the first tag task, in the order added, whose rule matches the parameters. */
class DefaultTask(
    override val nameDescriptor: TaskNameDescriptor,
    override val tagDescriptor: TaskTagDescriptor,
    override val schema: TaskSchema,
    val configuration: DefaultTaskConfiguration,
    val description: String,
    val rules: List<Pair<TaskRules.TaskRule, String>>,
) : ContainerTask {
    override suspend fun resolve(context: TaskExecutionContext, parameters: DataHolder, filter: (Task) -> Boolean): Pair<Task?, DataHolder> {
        val registry = TasksRegistryContextParam.getRegistry(context)
        val task = rules
            .filter { (rule, _) -> rule.matches(parameters) }
            .mapNotNull { (_, tag) -> registry[TaskID(nameDescriptor.name, tag)] }
            .firstOrNull { filter(it) && (!configuration.fallback || it !is ExecutableTask || it.executor.canExecute(it, context)) }
        return task to parameters
    }

    class Builder {
        internal val rules = mutableListOf<Pair<TaskRules.TaskRule, String>>()

        fun add(rule: TaskRules.TaskRule, tag: String) {
            rules += rule to tag
        }
    }

    companion object {
        fun build(
            nameDescriptor: TaskNameDescriptor,
            tagDescriptor: TaskTagDescriptor,
            schema: TaskSchema,
            configuration: DefaultTaskConfiguration,
            description: String,
            body: Builder.() -> Unit,
        ): DefaultTask = DefaultTask(nameDescriptor, tagDescriptor, schema, configuration, description, Builder().apply(body).rules)
    }
}

/*
 * Builds the task list once, at construction: the library walker is turned into a library and also
 * supplies its root URI to a Velocity template engine, and both go with the configuration to a
 * producer whose output becomes the fixed tasks list.
 */
package ai.grazie.llm.task.prompts.velocity

import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.model.task.Task
import ai.grazie.model.task.engine.TasksProvider
import ai.grazie.tasks.core.impl.DefaultTaskConfiguration
import ai.grazie.tasks.provider.prompt.velocity.resources.lib.VelocityLibraryBuilder
import ai.grazie.tasks.provider.prompt.velocity.resources.lib.VelocityLibraryWalker
import ai.grazie.tasks.provider.prompt.velocity.resources.lib.VelocityTemplateEngine

import org.apache.velocity.app.VelocityEngine

class VelocityTasksProvider(
    configuration: DefaultTaskConfiguration,
    library: VelocityLibraryWalker,
    getGenericModel: () -> LLMProfileID? = { null },
    enableTracing: Boolean = false,
    configureVelocityEngine: VelocityEngine.() -> Unit = {},
) : TasksProvider {
    // Reads templates from the classpath, with no generic model and no extra engine setup.
    constructor(
        configuration: DefaultTaskConfiguration,
        enableTracing: Boolean = false,
    ) : this(configuration, VelocityLibraryWalker.Classpath(), enableTracing = enableTracing)

    override val tasks: List<Task> = VelocityTasksProducer(
        library = VelocityLibraryBuilder(library).build(),
        templateEngine = VelocityTemplateEngine.create(library.rootUri, enableTracing, configureVelocityEngine),
        defaultTaskConfiguration = configuration,
        getGenericModel = getGenericModel,
    ).produce()
}

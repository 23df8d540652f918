/*
 * Wraps a plain string as a TaskName so it can serve as a TaskNameDescriptor.
 */
package ai.grazie.llm.task.prompts.velocity

import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskNameDescriptor

class VelocityTaskNameDescriptor(name: String) : TaskNameDescriptor {
    override val name: TaskName = TaskName(name)
}

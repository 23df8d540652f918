// Replacement for outside code: a task of the in-process engine, its id and tag.
package ai.grazie.model.task

import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.model.task.id.TaskTagDescriptor
import ai.grazie.model.task.validation.TaskSchema

public interface Task {
    public val nameDescriptor: TaskNameDescriptor
    public val tagDescriptor: TaskTagDescriptor
    public val schema: TaskSchema
}

public fun id(task: Task): TaskID = TaskID(task.nameDescriptor.name, tag(task))

public fun tag(task: Task): String = task.tagDescriptor.tag

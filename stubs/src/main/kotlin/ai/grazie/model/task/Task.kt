// Replacement for outside code: a task of the in-process engine, its id and tag.
package ai.grazie.model.task

import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.id.TaskNameDescriptor
import ai.grazie.model.task.id.TaskTagDescriptor
import ai.grazie.model.task.validation.TaskSchema

interface Task {
    val nameDescriptor: TaskNameDescriptor
    val tagDescriptor: TaskTagDescriptor
    val schema: TaskSchema
}

fun id(task: Task): TaskID = TaskID(task.nameDescriptor.name, tag(task))

fun tag(task: Task): String = task.tagDescriptor.tag

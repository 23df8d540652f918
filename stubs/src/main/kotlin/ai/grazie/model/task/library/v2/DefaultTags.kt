// Replacement for outside code: the tags of default tasks, and the id a task-call message names.
package ai.grazie.model.task.library.v2

import ai.grazie.model.task.id.Hidden
import ai.grazie.model.task.id.TaskID
import ai.grazie.model.task.id.TaskName
import ai.grazie.model.task.id.TaskTagDescriptor
import ai.grazie.model.task.library.v2.chat.TasksChatTaskCallMessage

public object Default : TaskTagDescriptor {
    override val tag: String = "default"
    override val experimental: Boolean = false
}

public object DefaultExperimental : TaskTagDescriptor {
    override val tag: String = "default"
    override val experimental: Boolean = true
}

public object DefaultHidden : Hidden {
    override val tag: String = "default"
    override val experimental: Boolean = false
}

public fun TasksChatTaskCallMessage.taskId(): TaskID = TaskID(TaskName(taskName), taskTag)

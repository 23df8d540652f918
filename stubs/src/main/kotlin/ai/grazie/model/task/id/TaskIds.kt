// Replacement for outside code: task names, tags and ids (`name:tag`).
package ai.grazie.model.task.id

data class TaskName(val name: String) {
    override fun toString(): String = name
}

interface TaskNameDescriptor {
    val name: TaskName
}

interface TaskTagDescriptor {
    val tag: String
    val experimental: Boolean
}

/** A tag not listed to callers; its task is reached through a default task. */
interface Hidden : TaskTagDescriptor

data class TaskID(val name: TaskName, val tag: String) {
    override fun toString(): String = "$name:$tag"
}

data class TaskModelID(val id: String)

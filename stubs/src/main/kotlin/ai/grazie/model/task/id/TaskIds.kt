// Replacement for outside code: task names, tags and ids (`name:tag`).
package ai.grazie.model.task.id

public data class TaskName(val name: String) {
    override fun toString(): String = name
}

public interface TaskNameDescriptor {
    public val name: TaskName
}

public interface TaskTagDescriptor {
    public val tag: String
    public val experimental: Boolean
}

/** A tag not listed to callers; its task is reached through a default task. */
public interface Hidden : TaskTagDescriptor

public data class TaskID(val name: TaskName, val tag: String) {
    override fun toString(): String = "$name:$tag"
}

public data class TaskModelID(val id: String)

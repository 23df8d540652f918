// Replacement for outside code: the parameters schema a task declares.
package ai.grazie.model.task.validation

public interface TaskSchema

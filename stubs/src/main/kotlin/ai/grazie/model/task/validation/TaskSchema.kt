// Replacement for outside code: the parameters schema a task declares.
package ai.grazie.model.task.validation

interface TaskSchema

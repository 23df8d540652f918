// Replacement for outside code: the tasks a client may run.
package ai.grazie.model.task.registry

import ai.grazie.model.task.exec.TasksExecutor

interface TasksRegistry : TasksExecutor

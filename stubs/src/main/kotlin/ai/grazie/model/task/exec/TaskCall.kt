// Replacement for outside code: a call of a task by id, with its parameters; experimental tasks say so.
package ai.grazie.model.task.exec

import kotlinx.serialization.json.JsonObject

data class TaskCall(val id: String, val parameters: JsonObject = JsonObject(emptyMap()), val experimental: Boolean = false)

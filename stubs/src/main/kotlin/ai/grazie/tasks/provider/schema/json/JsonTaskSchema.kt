// Replacement for outside code: task parameter schemas given as JSON schemas.
package ai.grazie.tasks.provider.schema.json

import ai.grazie.model.task.validation.TaskSchema
import kotlinx.serialization.json.JsonObject

data class JsonTaskSchema(val schema: JsonObject) : TaskSchema

/** A chat task's schema, with the schemas its [taskSchema] shares with other chat tasks (e.g. of the history). */
data class JsonChatTaskSchema(val taskSchema: JsonObject, val sharedSchemas: Map<String, JsonObject>) : TaskSchema

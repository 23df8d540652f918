package ai.grazie.llm.api

import ai.grazie.client.common.cloud.CloudEndpoint
import ai.grazie.model.task.roster.TasksRoster
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

object LLMTaskAPI {
    /** Stable tasks: calls that do not say they are experimental. */
    val stable: TasksRoster = TasksRoster { !it.experimental }
    val experimental: TasksRoster = TasksRoster { it.experimental }

    object Stream : CloudEndpoint<Stream.Request, Stream.Response>("/task/stream", Request.serializer(), Response.serializer()) {
        @Serializable
        data class Request(val id: String, val parameters: JsonObject)

        /** The text streamed since the previous response. */
        @Serializable
        data class Response(val current: String)
    }
}

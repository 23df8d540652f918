// Replacement for outside code: the chat history a chat task receives as its `history` parameter.
package ai.grazie.model.task.library.v2.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class TasksChat(val messages: List<TasksChatMessage>)

@Serializable
sealed class TasksChatMessage

@Serializable
@SerialName("user")
data class TasksChatUserMessage(val content: String) : TasksChatMessage()

@Serializable
@SerialName("assistant")
data class TasksChatAssistantMessage(val content: String) : TasksChatMessage()

@Serializable
@SerialName("function_call")
data class TasksChatFunctionCallMessage(val functionName: String, val content: String) : TasksChatMessage()

@Serializable
@SerialName("function_response")
data class TasksChatFunctionResponseMessage(val functionName: String, val result: String) : TasksChatMessage()

@Serializable
@SerialName("task_call")
data class TasksChatTaskCallMessage(
    val taskName: String,
    val taskTag: String = "default",
    val parameters: Map<String, JsonElement> = emptyMap(),
) : TasksChatMessage()

// Replacement for outside code: the chat history a chat task receives as its `history` parameter.
package ai.grazie.model.task.library.v2.chat

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
public data class TasksChat(val messages: List<TasksChatMessage>)

@Serializable
public sealed class TasksChatMessage

@Serializable
@SerialName("user")
public data class TasksChatUserMessage(val content: String) : TasksChatMessage()

@Serializable
@SerialName("assistant")
public data class TasksChatAssistantMessage(val content: String) : TasksChatMessage()

@Serializable
@SerialName("function_call")
public data class TasksChatFunctionCallMessage(val functionName: String, val content: String) : TasksChatMessage()

@Serializable
@SerialName("function_response")
public data class TasksChatFunctionResponseMessage(val functionName: String, val result: String) : TasksChatMessage()

@Serializable
@SerialName("task_call")
public data class TasksChatTaskCallMessage(
    val taskName: String,
    val taskTag: String = "default",
    val parameters: Map<String, JsonElement> = emptyMap(),
) : TasksChatMessage()

// Replacement for outside code: the pieces of a task's streamed answer.
package ai.grazie.model.task.data.v3

import ai.grazie.model.llm.data.stream.LLMStreamUsageData

sealed class TaskStreamData

data class TaskStreamText(val content: String) : TaskStreamData()

data class TaskStreamFunctionCall(val name: String?, val content: String) : TaskStreamData()

/** What the request spent; it ends the answer's text. */
data class TaskStreamQuotaMetaData(val usage: LLMStreamUsageData) : TaskStreamData()

data class TaskStreamExecutionMetadata(val metadata: Map<String, String>) : TaskStreamData()

data class TaskStreamFinishMetadata(val reason: String) : TaskStreamData()

data class TaskStreamUnknownData(val data: String) : TaskStreamData()

// Replacement for outside code: the pieces of a task's streamed answer.
package ai.grazie.model.task.data.v3

import ai.grazie.model.llm.data.stream.LLMStreamUsageData

public sealed class TaskStreamData

public data class TaskStreamText(val content: String) : TaskStreamData()

public data class TaskStreamFunctionCall(val name: String?, val content: String) : TaskStreamData()

/** What the request spent; it ends the answer's text. */
public data class TaskStreamQuotaMetaData(val usage: LLMStreamUsageData) : TaskStreamData()

public data class TaskStreamExecutionMetadata(val metadata: Map<String, String>) : TaskStreamData()

public data class TaskStreamFinishMetadata(val reason: String) : TaskStreamData()

public data class TaskStreamUnknownData(val data: String) : TaskStreamData()

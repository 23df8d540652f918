/*
 * Defines a contract for transforming a flow of task stream data, plus helpers for building text
 * post-processors. One postProcess overload chains processors in list order. The other routes text
 * elements to a caller callback, passes other element kinds through unchanged, and calls a
 * finishing callback before quota metadata and again once upstream ends. The buffer helpers emit
 * texts from a buffer's front, either all of them or only while enough characters stay held back.
 */
package ai.grazie.llm.task.prompts.common.utils.postprocessor

import ai.grazie.model.task.data.v3.TaskStreamData
import ai.grazie.model.task.data.v3.TaskStreamExecutionMetadata
import ai.grazie.model.task.data.v3.TaskStreamFinishMetadata
import ai.grazie.model.task.data.v3.TaskStreamFunctionCall
import ai.grazie.model.task.data.v3.TaskStreamQuotaMetaData
import ai.grazie.model.task.data.v3.TaskStreamText
import ai.grazie.model.task.data.v3.TaskStreamUnknownData
import ai.grazie.utils.data.DataHolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow

/**
 * A post-processor transforms a flow of data (typically LLM model's output stream);
 *
 * It is used to clean up and format LLM model's outputs
 * (e.g. removing quotes, extracting code blocks).
 */
public interface PostProcessor {
    public fun postProcess(
        flow: Flow<TaskStreamData>,
        taskParameters: DataHolder? = null
    ): Flow<TaskStreamData>
}

/**
 * Processors apply in list order, each wrapping the previous result, and an empty list returns the
 * receiver itself.
 */
public fun Flow<TaskStreamData>.postProcess(postProcessors: List<PostProcessor>, parameters: DataHolder): Flow<TaskStreamData> {
    var result = this
    for (postProcessor in postProcessors) {
        result = postProcessor.postProcess(result, parameters)
    }
    return result
}

/**
 * Text is handed to acceptText, which decides what and when to emit, and every other element kind
 * is re-emitted as is.
 */
public fun Flow<TaskStreamData>.postProcess(acceptText: suspend FlowCollector<TaskStreamText>.(TaskStreamText) -> Unit, onProcessingFinished: suspend FlowCollector<TaskStreamText>.() -> Unit): Flow<TaskStreamData> = flow {
    val collector = object : FlowCollector<TaskStreamData> {
        override suspend fun emit(value: TaskStreamData) {
            when (value) {
                is TaskStreamText -> acceptText(this@flow, value)
                is TaskStreamFunctionCall -> this@flow.emit(value)
                is TaskStreamQuotaMetaData -> {
                    // Finish text processing before passing the quota metadata on
                    onProcessingFinished(this@flow)
                    this@flow.emit(value)
                }
                is TaskStreamExecutionMetadata -> this@flow.emit(value)
                is TaskStreamFinishMetadata -> this@flow.emit(value)
                is TaskStreamUnknownData -> this@flow.emit(value)
            }
        }
    }
    this@postProcess.collect(collector)
    // This runs after upstream completes, even if it already ran for quota metadata.
    onProcessingFinished()
}

internal suspend fun FlowCollector<TaskStreamText>.emitThenClear(accumulated: TaskStreamTextBuffer) {
    emitThenRemoveUntil(accumulated, minBufferSizeLeft = 0)
}

internal suspend fun FlowCollector<TaskStreamText>.emitThenRemoveUntil(accumulated: TaskStreamTextBuffer, minBufferSizeLeft: Int) {
    accumulated.removeUntil(minBufferSizeLeft) { emit(it) }
}

// Removes leading texts as long as at least minBufferSizeLeft characters stay in the buffer
internal suspend fun TaskStreamTextBuffer.removeUntil(
    minBufferSizeLeft: Int,
    accept: suspend (TaskStreamText) -> Unit = {}
) {
    // For example, with texts of lengths 2 and 3 and a minimum of 3, 5-2=3 removes the first text,
    // then 3-3=0 stops the loop, while a minimum of 0 empties the buffer.
    while (length > 0 && length - firstTaskStreamText().content.length >= minBufferSizeLeft) {
        val text = removeFirstTaskStreamText()
        accept(text)
    }
}

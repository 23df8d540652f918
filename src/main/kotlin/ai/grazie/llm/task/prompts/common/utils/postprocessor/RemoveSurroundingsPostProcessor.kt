package ai.grazie.llm.task.prompts.common.utils.postprocessor

import ai.grazie.model.task.data.v3.TaskStreamData
import ai.grazie.model.task.data.v3.TaskStreamText
import ai.grazie.utils.data.DataHolder
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private val logger = KotlinLogging.logger {}

public class RemoveSurroundingsPostProcessor(pairs: List<Pair<String, String>>) : PostProcessor {
    /**
     * Longest prefixes come first so that firstOrNull picks the most specific match, e.g.
     * "```kotlin" wins over "```" when both fit the buffer.
     */
    internal val pairs = pairs.sortedByDescending { it.first.length }

    init {
        require(pairs.isNotEmpty()) { "No surroundings to remove" }
    }

    override fun postProcess(flow: Flow<TaskStreamData>, taskParameters: DataHolder?): Flow<TaskStreamData> {
        // Each call gets its own state, so the buffer and matched pair are not shared with other
        // flows passed to this processor.
        val state = ProcessingState()

        return flow.postProcess(
            { text -> acceptText(this, state, text) },
            { onProcessingFinished(this, state) },
        )
    }

    private suspend fun acceptText(
        collector: FlowCollector<TaskStreamText>,
        state: ProcessingState,
        text: TaskStreamText,
    ) {
        // Do not analyze every text until we match prefix
        if (!state.prefixProcessed) {
            state.buffer.addTaskStreamText(text)

            // Check if buffer is partially matching any pairs
            val anyPrefixMatches = pairs.any { (prefix, _) ->
                state.buffer.length < prefix.length && prefix.startsWith(state.buffer)
            }
            // A buffer shorter than some prefix and equal to its start may still grow into that
            // prefix, e.g. "``" against "```", so nothing is emitted yet.
            if (anyPrefixMatches) {
                // We found partial match for prefix - do not process this text, buffer it
                return
            }

            // Find which prefix is exactly match
            state.usedPair = pairs
                .firstOrNull { (prefix, _) -> state.buffer.startsWith(prefix) }

            // Once no prefix matches, later chunks are emitted unchanged and never buffered.
            if (state.usedPair == null) {
                // No pair is matching - looks like there is not any surroundings - just emit everything from the buffer
                collector.emitThenClear(state.buffer)
                state.prefixProcessed = true
            } else {
                // We matched prefix - remove it from the buffer
                val (prefix, _) = state.usedPair!!
                state.buffer.remove(prefix.length)
                state.prefixProcessed = true
            }
        } else {
            // Prefix has been processed - analyze the rest of the text

            // Check if we have matched the pair on prefix
            state.usedPair?.let {
                // Holding back suffix.length characters keeps a suffix that arrives split across
                // chunks whole for the check at the end.
                val suffix = it.second

                // Buffer all the messages until the end of the processing
                state.buffer.addTaskStreamText(text)

                // Keep the last suffix.length characters in the buffer and emit the first part
                collector.emitThenRemoveUntil(state.buffer, suffix.length)

                return
            }

            // We have not matched surroundings - just emit this message as is
            collector.emit(text)
        }
    }

    private suspend fun onProcessingFinished(
        collector: FlowCollector<TaskStreamText>,
        state: ProcessingState,
    ) {
        // Processing has been finished. If we have something in the buffer - emit it
        if (state.buffer.isNotEmpty()) {
            // Try to match suffix
            state.usedPair?.let {
                val (prefix, suffix) = it

                // If the buffer ends with suffix - remove it
                if (state.buffer.endsWith(suffix)) {
                    state.buffer.removeLast(n = suffix.length)
                } else {
                    // We found prefix, but not suffix - report a warning
                    logger.warn {
                        "Missing suffix $suffix for matched prefix $prefix"
                    }
                }
            }

            // This also flushes text buffered while a partial prefix match was pending when the
            // stream ended.
            collector.emitThenClear(state.buffer)
        }

        // Clear the state
        state.prefixProcessed = true
        state.usedPair = null
    }

    private class ProcessingState {
        /**
         * Buffer to keep the prefix of the message until we sure that we matched a prefix
         */
        val buffer: TaskStreamTextBuffer = TaskStreamTextBuffer()

        var prefixProcessed = false

        var usedPair: Pair<String, String>? = null
    }
}

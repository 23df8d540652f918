/*
 * Removes the first occurrence of a fixed string from streamed text, even when the string spans
 * several chunks. Each postProcess call creates one ProcessingState, which its acceptText and
 * onProcessingFinished calls share. Each chunk is appended to a buffer. The buffer is held back
 * while its end could still begin the entry; otherwise it is emitted and cleared. Once the entry
 * is found and cut out, later chunks pass through untouched, and any held text is flushed when the
 * flow finishes.
 */
package ai.grazie.llm.task.prompts.common.utils.postprocessor

import ai.grazie.model.task.data.v3.TaskStreamData
import ai.grazie.model.task.data.v3.TaskStreamText
import ai.grazie.utils.data.DataHolder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Post processor that removes specific entry from the text.
 * @param entry Entry to remove from the text.
 */
class RemoveEntryPostProcessor(
    private val entry: String
) : PostProcessor {
    companion object {
        const val MAX_LENGTH = 200
    }

    private enum class MatchState {
        NOT_STARTED,
        STARTED,
        ENDED,
    }

    init {
        require(entry.isNotEmpty()) { "Entry must not be empty" }
        // The entry must be 1 to 199 characters long.
        require(entry.length < MAX_LENGTH) { "Entry is too long: ${entry.length}" }
    }

    private class ProcessingState {
        val buffer = TaskStreamTextBuffer()
        var matchState = MatchState.NOT_STARTED
    }

    override fun postProcess(flow: Flow<TaskStreamData>, taskParameters: DataHolder?): Flow<TaskStreamData> {
        // A new state per call keeps separate flows from sharing a buffer.
        val state = ProcessingState()
        return flow.postProcess(
            acceptText = { text: TaskStreamText ->
                acceptText(state, text)
            },
            onProcessingFinished = {
                onProcessingFinished(state)
            }
        )
    }

    private suspend fun FlowCollector<TaskStreamText>.acceptText(state: ProcessingState, text: TaskStreamText) {
        when (state.matchState) {
            MatchState.NOT_STARTED,
            MatchState.STARTED -> {
                state.buffer.addTaskStreamText(text)
                // With entry "abc" and chunks "xa" then "bcy", "xa" is held as a possible start.
                // The buffer then becomes "xabcy", where the entry is found at index 1, so "xy" is
                // emitted and the state becomes ENDED.
                val entryIndex = state.buffer.indexOf(entry)
                if (entryIndex > -1) {
                    state.buffer.removeRange(entryIndex, entryIndex + entry.length)
                    emitThenClear(state.buffer)
                    state.matchState = MatchState.ENDED
                } else {
                    // Emit text only if we won't get the start of a new entry, otherwise wait
                    val possibleStartOfMatchIndex = overlappingIndex(state.buffer, entry)

                    if (possibleStartOfMatchIndex > -1) {
                        // Hit possible start of entry
                        state.matchState = MatchState.STARTED
                    } else {
                        emitThenClear(state.buffer)
                        state.matchState = MatchState.NOT_STARTED
                    }
                }
            }

            // Only the first occurrence is removed; later ones are emitted as is.
            MatchState.ENDED -> {
                emit(text)
            }
        }
    }

    private suspend fun FlowCollector<TaskStreamText>.onProcessingFinished(state: ProcessingState) {
        // A held partial match that never completed is emitted unchanged.
        if (state.buffer.isNotEmpty()) {
            emitThenClear(state.buffer)
        }
        state.matchState = MatchState.NOT_STARTED
    }
}

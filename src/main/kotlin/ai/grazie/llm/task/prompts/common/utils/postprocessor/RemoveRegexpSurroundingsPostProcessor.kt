package ai.grazie.llm.task.prompts.common.utils.postprocessor

import ai.grazie.model.task.data.v3.TaskStreamData
import ai.grazie.model.task.data.v3.TaskStreamText
import ai.grazie.utils.data.DataHolder
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * File-level logger shared by the code in this file.
 */
private val logger = KotlinLogging.logger {  }

/**
 * Regex twin of [RemoveSurroundingsPostProcessor]: removes a prefix matched at the start of the text and
 * the suffix of the same surroundings matched at its end, each within its [RegexpInfo.maxMatchLength].
 * Text is held back only while it may still be part of a match.
 */
public class RemoveRegexpSurroundingsPostProcessor(private val surroundings: List<RegexpSurroundings>) : PostProcessor {
    init {
        require(surroundings.isNotEmpty()) { "No surroundings to remove" }
    }

    override fun postProcess(flow: Flow<TaskStreamData>, taskParameters: DataHolder?): Flow<TaskStreamData> {
        // Each call gets its own state, so concurrent flows do not share buffers.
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
        if (state.prefixProcessed && state.usedSurroundings?.suffix == null) {
            // No suffix to look for: the text passes as is
            collector.emit(text)
            return
        }
        state.buffer.addTaskStreamText(text)
        if (!state.prefixProcessed && !processPrefix(state, final = false)) {
            // The buffer may still grow into a prefix match
            return
        }
        val suffix = state.usedSurroundings?.suffix
        if (suffix == null) {
            collector.emitThenClear(state.buffer)
        } else {
            // Emit everything before the earliest position a suffix match may start from
            val start = suffix.suffixStart(state.buffer, final = false) ?: state.buffer.length
            collector.emitThenRemoveUntil(state.buffer, state.buffer.length - start)
        }
    }

    /**
     * Picks the surroundings with the longest prefix match (a missing prefix matches empty) and removes
     * that prefix; returns false while the buffer may still change the outcome.
     */
    private fun processPrefix(state: ProcessingState, final: Boolean): Boolean {
        val matches = surroundings.map { it.prefix.let { prefix -> if (prefix == null) 0 else prefix.prefixMatch(state.buffer, final) } }
        if (matches.any { it == null }) return false

        val best = matches.withIndex().filter { it.value!! >= 0 }.maxByOrNull { it.value!! }
        state.usedSurroundings = best?.let { surroundings[it.index] }
        state.buffer.remove(best?.value ?: 0)
        state.prefixProcessed = true
        return true
    }

    private suspend fun onProcessingFinished(
        collector: FlowCollector<TaskStreamText>,
        state: ProcessingState,
    ) {
        if (!state.prefixProcessed) {
            processPrefix(state, final = true)
        }
        state.usedSurroundings?.let { used ->
            val suffix = used.suffix ?: return@let
            val start = suffix.suffixStart(state.buffer, final = true)
            if (start != null) {
                state.buffer.removeLast(state.buffer.length - start)
            } else {
                // We matched the prefix, but not the suffix - report a warning
                logger.warn { "Missing suffix ${used.suffix} for matched prefix ${used.prefix}" }
            }
        }
        collector.emitThenClear(state.buffer)

        // Clear the state
        state.prefixProcessed = true
        state.usedSurroundings = null
    }

    /**
     * Length of the match at the start of [text], -1 if none, or null if more text may change the result.
     */
    private fun RegexpInfo.prefixMatch(text: CharSequence, final: Boolean): Int? {
        val matcher = regex.toPattern().matcher(text)
        val found = matcher.lookingAt()
        return when {
            !final && matcher.hitEnd() && text.length < maxMatchLength -> null
            found && matcher.end() <= maxMatchLength -> matcher.end()
            else -> -1
        }
    }

    /**
     * Earliest index from which the rest of [text] matches (or, unless [final], may grow into a match).
     */
    private fun RegexpInfo.suffixStart(text: CharSequence, final: Boolean): Int? {
        val matcher = regex.toPattern().matcher(text)
        return (maxOf(0, text.length - maxMatchLength)..text.length).firstOrNull { start ->
            matcher.region(start, text.length)
            matcher.matches() || !final && matcher.hitEnd()
        }
    }

    private class ProcessingState {
        val buffer: TaskStreamTextBuffer = TaskStreamTextBuffer()

        var prefixProcessed = false

        var usedSurroundings: RegexpSurroundings? = null
    }
}

/*
 * Trims streamed model text that repeats the end of a prefix or the start of a suffix, both read
 * from the task parameters. The prefix is cut to its last maxOverlapLength characters and the
 * suffix to its first. Incoming chunks go into a ProcessingState buffer until it is at least as
 * long as the prefix, and then the prefix overlap is removed once. After that, only the last
 * suffix.length characters are held back and everything before them is emitted. When the stream
 * ends, the remaining buffer has its overlaps removed and is emitted.
 */
package ai.grazie.llm.task.prompts.common.utils.postprocessor

import ai.grazie.model.task.data.v3.TaskStreamData
import ai.grazie.model.task.data.v3.TaskStreamText
import ai.grazie.utils.data.DataHolder
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RemoveContextOverlapsPostProcessor(
    private val getPrefix: (DataHolder) -> String?,
    private val getSuffix: (DataHolder) -> String?,
    private val maxOverlapLength: Int = DEFAULT_MAX_OVERLAP_LENGTH,
) : PostProcessor {
    companion object {
        private val logger = KotlinLogging.logger {}

        const val DEFAULT_MAX_OVERLAP_LENGTH: Int = 200

        /**
         * Build the processor that will extract prefix and/or suffix from task params by name.
         */
        fun fromParamNames(
            maxOverlapLength: Int?,
            prefixParamName: String?,
            suffixParamName: String?,
        ): RemoveContextOverlapsPostProcessor {
            // Both lambdas are always built, but a null name makes its lambda return null, so that
            // side counts as empty.
            require(prefixParamName != null || suffixParamName != null) { "Either prefix or suffix parameter name is required" }
            return RemoveContextOverlapsPostProcessor(
                { taskParams -> readPrefixParam(prefixParamName, taskParams) },
                { taskParams -> readSuffixParam(suffixParamName, taskParams) },
                maxOverlapLength ?: DEFAULT_MAX_OVERLAP_LENGTH
            )
        }

        /**
         * A null name returns null without reading the parameters.
         */
        private fun readPrefixParam(prefixParamName: String?, taskParams: DataHolder): String? =
            if (prefixParamName == null) null
            else taskParams.getOrNull<String>(prefixParamName)

        private fun readSuffixParam(suffixParamName: String?, taskParams: DataHolder): String? =
            if (suffixParamName == null) null
            else taskParams.getOrNull<String>(suffixParamName)
    }

    override fun postProcess(
        flow: Flow<TaskStreamData>,
        taskParameters: DataHolder?,
    ): Flow<TaskStreamData> {
        // This throws IllegalStateException when no parameters are passed, even if the getters
        // would not read them.
        checkNotNull(taskParameters) { "Task parameters should be provided" }
        // For example, with the default of 200 and a 500-character prefix, only its last 200
        // characters are compared. For the suffix, only its first 200 are compared.
        val prefix = (getPrefix(taskParameters) ?: "").takeLast(maxOverlapLength)
        val suffix = (getSuffix(taskParameters) ?: "").take(maxOverlapLength)

        // With nothing to compare, the flow is returned unchanged and no state is created.
        if (prefix.isEmpty() && suffix.isEmpty()) {
            return flow
        }

        // This one state is captured by both callbacks below.
        val state = ProcessingState(prefix, suffix)

        return flow.postProcess(
            { text -> acceptText(state, text) },
            { onProcessingFinished(state) }
        )
    }

    private fun toAffix(affix: String?): String {
        if (affix == null) return ""
        if (affix.length > maxOverlapLength) {
            logger.info { "Too long affix for overlaps search (${affix.length} / $maxOverlapLength), ignoring" }
            return ""
        }
        return affix
    }

    private suspend fun FlowCollector<TaskStreamText>.acceptText(state: ProcessingState, text: TaskStreamText) {
        if (!state.prefixProcessed) {
            state.buffer.addTaskStreamText(text)
            // For example, with a 10-character prefix and 4-character chunks, the first two chunks
            // are only buffered. The third brings the buffer to 12 characters and triggers the
            // removal.
            if (state.buffer.length < state.prefix.length) {
                return
            } else { // Enough text is buffered to remove the prefix overlap
                state.removePrefixOverlap()
                // Later chunks then take the suffix branch instead of waiting for prefix length.
                state.prefixProcessed = true
                if (state.suffix.isNotEmpty()) {
                    // Keep the last suffix.length characters for the suffix overlap search, emit the rest
                    this.emitThenRemoveUntil(state.buffer, state.suffix.length)
                } else {
                    // Without a suffix nothing needs holding back, so the whole trimmed buffer is
                    // emitted.
                    this.emitThenClear(state.buffer)
                }
            }
        } else { // Prefix is processed, we're now searching for suffix
            if (state.suffix.isNotEmpty()) {
                state.buffer.addTaskStreamText(text)
                // We now only care about last suffix.length characters
                // Everything before them can be emitted
                this.emitThenRemoveUntil(state.buffer, state.suffix.length)
            } else {
                // With no suffix and the prefix handled, chunks pass straight through without
                // buffering.
                emit(text)
            }
        }
    }

    private suspend fun FlowCollector<TaskStreamText>.onProcessingFinished(state: ProcessingState) {
        if (state.buffer.length == 0) { // Buffer could have been completely emitted earlier
            return // No more to remove or emit
        }
        // The stream ended before the buffer reached the prefix length, so the prefix overlap is
        // removed from whatever text arrived.
        if (!state.prefixProcessed) {
            state.removePrefixOverlap()
            state.prefixProcessed = true
        }
        // This runs on the held-back tail and clears the buffer only after emitting it.
        state.removeSuffixOverlap()
        this.emitThenClear(state.buffer)
    }

}

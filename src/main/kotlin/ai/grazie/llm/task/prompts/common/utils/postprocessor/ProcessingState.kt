/*
 * Holds streamed text in a buffer with a prefix and suffix, trimming any overlap with either when
 * called.
 */
package ai.grazie.llm.task.prompts.common.utils.postprocessor

internal class ProcessingState(
    val prefix: String,
    val suffix: String
) {
    val buffer = TaskStreamTextBuffer()
    /**
     * Starts true for an empty prefix, since there is nothing to strip.
     */
    var prefixProcessed: Boolean = prefix.isEmpty()

    fun removePrefixOverlap() {
        val prefixOverlap = overlappingIndex(prefix, buffer)
        if (prefixOverlap > 0) {
            buffer.remove(prefixOverlap)
        }
    }

    fun removeSuffixOverlap() {
        // An empty suffix has nothing to trim, so the buffer is left as it is.
        if (suffix.isEmpty()) return

        val suffixOverlap = overlappingIndex(buffer, suffix)
        if (suffixOverlap > 0) {
            buffer.removeLast(suffixOverlap)
        }
    }
}

/*
 * Provides a suffix-to-prefix overlap check between two character sequences.
 */
package ai.grazie.llm.task.prompts.common.utils.postprocessor

import kotlin.math.min

/**
 * Tries lengths from the longest down, so the largest overlap wins. "hello wor" and "world" give
 * 3, and no overlap gives -1.
 */
fun overlappingIndex(start: CharSequence, continuation: CharSequence): Int {
    val max = min(start.length, continuation.length)
    for (i in max downTo 1) {
        if (start.takeLast(i) == continuation.take(i)) {
            return i
        }
    }
    return -1
}

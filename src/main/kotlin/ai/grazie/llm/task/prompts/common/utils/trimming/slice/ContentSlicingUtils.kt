package ai.grazie.llm.task.prompts.common.utils.trimming.slice

/**
 * Trims [content] line by line so that its counted size fits into [tokenLimit],
 * keeping the last lines if [prefix] is set and the first lines otherwise.
 */
public suspend fun trimContentByLines(
    content: String,
    tokenLimit: Int,
    counter: ContentCounter,
    prefix: Boolean,
    allowEmptyResult: Boolean = false,
): String {
    val originalLines = content.lines()
    var trimmedContent = ""
    // With `prefix` set, lines are walked from the last one backwards and prepended, so the kept
    // lines stay in their original order.
    for (line in if (prefix) originalLines.asReversed() else originalLines) {
        // The newline goes only between lines. For example, lines "a", "b" with `prefix` build
        // "b", then "a\nb".
        val lineToIncrement = when {
            trimmedContent.isEmpty() -> line
            prefix -> line + "\n"
            else -> "\n" + line
        }

        val newTrimmedContent = if (prefix) lineToIncrement + trimmedContent else trimmedContent + lineToIncrement

        // The whole candidate is recounted because token counts need not add up line by line. The
        // loop stops at the first line that overflows, keeping the result contiguous.
        if (counter.count(newTrimmedContent) > tokenLimit) {
            break
        } else {
            trimmedContent = newTrimmedContent
        }
    }

    // Content made of an empty string yields one empty line, so the result is also empty here.
    return if (!allowEmptyResult && trimmedContent.isEmpty()) {
        // even a single line does not fit, evidently it is way too large.
        // if we have to provide some content, then return at least a tiny subset of its length.

        if (prefix) {
            val last = originalLines.last()
            last.takeLast(tokenLimit)
        } else {
            originalLines.first().take(tokenLimit)
        }
    } else {
        trimmedContent
    }
}

package ai.grazie.llm.task.prompts.common.utils.postprocessor

/**
 * Provides a set of common post-processing utilities for task data streams.
 *
 * These postprocessors can be used for tasks to clean up and format LLM outputs.
 * The set consists of:
 * - RemoveQuotesPostProcessor: Removes surrounding quotes (""", ", ') from the text content.
 * - ExtractFencedCodeBlockContentPostProcessor: Removes fenced code block delimiters (```) and language identifiers,
 *   extracting just the content within the code block.
 * - RemoveSurroundingWhitespacesPostProcessor: Removes leading/trailing whitespaces (\s*) from the text content.
 */
public val RemoveQuotesPostProcessor: RemoveSurroundingsPostProcessor =
    RemoveSurroundingsPostProcessor(listOf("\"\"\"\n" to "\n\"\"\"", "\"\"\"" to "\"\"\"", "\"" to "\"", "'" to "'"))

/**
 * The opening pattern takes the fence and any language tag up to the first newline. The closing
 * pattern also accepts trailing whitespace after the last fence.
 */
public val ExtractFencedCodeBlockContentPostProcessor: RemoveRegexpSurroundingsPostProcessor = RemoveRegexpSurroundingsPostProcessor(listOf(
    RegexpSurroundings(RegexpInfo("^```[^\\n]*\n"), RegexpInfo("\n```\\s*"))
))

/**
 * Both patterns also match zero characters, so text with no surrounding whitespace still fits
 * them.
 */
public val RemoveSurroundingWhitespacesPostProcessor: RemoveRegexpSurroundingsPostProcessor = RemoveRegexpSurroundingsPostProcessor(listOf(
    RegexpSurroundings(RegexpInfo("\\s*"), RegexpInfo("\\s*"))
))

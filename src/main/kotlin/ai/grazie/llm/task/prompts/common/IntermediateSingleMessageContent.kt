/*
 * Holds one part's body as either a plain string or a list of option strings, each wrapped in
 * Option.
 */
package ai.grazie.llm.task.prompts.common

public sealed class IntermediateSingleMessageContent {
    public data class Plain(val value: String) : IntermediateSingleMessageContent()

    public data class Options(val options: List<Option>) : IntermediateSingleMessageContent() {
        public data class Option(val value: String)
    }
}

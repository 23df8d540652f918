/*
 * Per-task switches; by default the chat task prompt is dropped and the history is kept.
 */
package ai.grazie.llm.task.prompts.common.chat

public data class InChatTaskBehavior(
    public val dropChatTaskPrompt: Boolean = true,
    public val dropChatHistory: Boolean = false,
    public val functions: List<String>? = null,
    public val dominate: Boolean = false
)

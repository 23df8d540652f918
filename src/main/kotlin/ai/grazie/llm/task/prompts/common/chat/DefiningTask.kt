/*
 * Pairs a history index with the task that controls how the chat is rendered.
 */
package ai.grazie.llm.task.prompts.common.chat

import ai.grazie.llm.task.prompts.common.LLMPromptTask

public class DefiningTask(
    public val idx: Int, public val task: LLMPromptTask
)

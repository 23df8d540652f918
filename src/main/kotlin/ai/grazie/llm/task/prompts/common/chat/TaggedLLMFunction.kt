/*
 * Pairs a tag with an LLMFunction implementation, adding no behavior.
 */
package ai.grazie.llm.task.prompts.common.chat

import ai.grazie.model.llm.chat.function.LLMFunction

class TaggedLLMFunction(
    val tag: LLMFunctionTag,
    val implementation: LLMFunction
)

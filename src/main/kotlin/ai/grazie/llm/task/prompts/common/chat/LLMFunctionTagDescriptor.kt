/*
 * Identifies a function by name plus tag; prints as name:tag.
 */
package ai.grazie.llm.task.prompts.common.chat

data class LLMFunctionTagDescriptor(val functionName: String, val tagName: String = "default") {
    override fun toString() = "$functionName:$tagName"
}

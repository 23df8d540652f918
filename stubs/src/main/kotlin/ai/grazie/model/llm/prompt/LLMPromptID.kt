// Replacement for outside code: the id of the prompt a request is made for.
package ai.grazie.model.llm.prompt

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class LLMPromptID(val id: String)

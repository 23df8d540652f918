// Replacement for outside code: metadata that travels with an LLM request.
package ai.grazie.model.llm.chat.metadata

import kotlinx.serialization.Serializable

@Serializable
data class LlmRequestContext(val values: Map<String, String> = emptyMap()) {
    companion object {
        val EMPTY = LlmRequestContext()
    }
}

// Replacement for outside code: roles of multimodal chat messages.
package ai.grazie.model.llm.chat.multimodal

enum class LLMMultiModalChatRole { System, User, Assistant }

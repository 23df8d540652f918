// Replacement for outside code: roles of chat messages.
package ai.grazie.model.llm.chat

enum class LLMChatRole { System, User, Assistant, Function }

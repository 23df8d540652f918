// Replacement for outside code: the providers of LLMs.
package ai.grazie.model.llm

enum class LLMType { OpenAI }

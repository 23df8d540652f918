// Replacement for outside code: marks an experimental LLM API.
package ai.grazie.model.llm.annotation

annotation class ExperimentalLLM

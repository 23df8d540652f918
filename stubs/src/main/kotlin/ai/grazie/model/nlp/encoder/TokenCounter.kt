// Replacement for outside code: counts the tokens of a text.
package ai.grazie.model.nlp.encoder

interface TokenCounter {
    fun count(text: String): Int
}

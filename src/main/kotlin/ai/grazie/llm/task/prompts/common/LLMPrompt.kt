/*
 * Renders parameters and an optional, lazily loaded chat history into an IntermediateChat; the
 * deprecated overload delegates with no history.
 */
package ai.grazie.llm.task.prompts.common

import ai.grazie.utils.data.DataHolder

public interface LLMPrompt {
    @Deprecated(message = "Use render(DataHolder, LazyLLMChat?) instead")
    public suspend fun render(parameters: DataHolder): IntermediateChat {
        return render(parameters, null)
    }

    public suspend fun render(parameters: DataHolder, chatHistory: LazyLLMChat?): IntermediateChat
}

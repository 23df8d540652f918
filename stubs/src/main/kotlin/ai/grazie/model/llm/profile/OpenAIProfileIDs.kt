// Replacement for outside code: the ids of the OpenAI profiles.
package ai.grazie.model.llm.profile

object OpenAIProfileIDs {
    object Chat {
        val chatGPT = LLMProfileID("openai-chat-gpt")
        val chatGPT16k = LLMProfileID("openai-chat-gpt-16k")
        val GPT4 = LLMProfileID("openai-gpt-4")
        val GPT4Turbo = LLMProfileID("openai-gpt-4-turbo")
        val GPT4o = LLMProfileID("openai-gpt-4o")
        val GPT4oAlphaSnapshot = LLMProfileID("openai-gpt-4o-alpha-snapshot")
        val GPT4oMini = LLMProfileID("openai-gpt-4o-mini")
        val GPT4_5 = LLMProfileID("openai-gpt-4.5")
        val o1 = LLMProfileID("openai-o1")
        val o1Mini = LLMProfileID("openai-o1-mini")
        val o3Mini = LLMProfileID("openai-o3-mini")
    }

    object Completion {
        val instructGPT = LLMProfileID("openai-gpt-instruct")
    }

    object Embedding {
        val ada = LLMProfileID("openai-embedding-ada")
        val small = LLMProfileID("openai-embedding-small")
        val large = LLMProfileID("openai-embedding-large")
    }
}

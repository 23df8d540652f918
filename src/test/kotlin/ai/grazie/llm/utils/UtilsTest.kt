/*
 * Checks ApproximationTokenCounter at four characters per token over a chat, function configs and
 * a functions attribute, and checks that openAITokensUsageNormalizer splits out cached,
 * cache-write and reasoning tokens.
 */
package ai.grazie.llm.utils

import ai.grazie.model.llm.chat.function.LLMFunctionParameters
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatMediaMessage
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.parameters.LLMConfig
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.utils.attributes.Attributes
import ai.grazie.utils.json.JSON
import ai.grazie.utils.json.JSONObject
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class UtilsTest {
    @Suppress("DEPRECATION")
    @Test
    fun `approximation counts text length by characters per token`() = runBlocking {
        val counter = ApproximationTokenCounter(4)
        // Only the user text counts here: 8 characters / 4 = 2 tokens, and the media message adds
        // nothing, as the next assertions show.
        val chat = LLMChat(LLMChatUserMessage("12345678"), LLMChatMediaMessage("image/png", "iVBORw0KGgo="))
        // name 1 + description 1 + "{}" rounds half up to 1
        val function = LLMConfig.Function("name", "desc", LLMFunctionParameters(JSONObject("{}")))
        val config = LLMConfig(functionConfig = LLMConfig.FunctionConfig(listOf(function)), toolConfig = LLMConfig.ToolConfig(listOf(function)))
        assertEquals(2, counter.countContextTokens(chat, LLMConfig()))
        // The function is listed both in the function config and in the tool config, so 2 + 3 + 3
        // = 8.
        assertEquals(8, counter.countContextTokens(chat, config))
        val attributes = Attributes.empty.put(LLMParameters.functions, Attributes.Value.Json(JSON.Default.string(listOf(function.toLLMFunction()))))
        // The functions attribute holds the function once: 2 + 3 = 5.
        assertEquals(5, counter.countContextTokens(chat, attributes))
        // (4 + 8) characters / 4 = 3 tokens.
        assertEquals(3, counter.countCompletionContextTokens("abcd", "abcdefgh", null as LLMConfig?))
        assertEquals(2, counter.countGenerationTokens(LLMStreamText("abcdefgh")))
    }

    @Test
    fun `usage normalizer takes cached and reasoning tokens out`() {
        // 60 = 100 − 30 cached − 10 cache-write, and 30 = 50 − 20 reasoning.
        val usage = openAITokensUsageNormalizer(100, 50, cachedTokens = 30, cacheWriteTokens = 10, reasoningTokens = 20)
        assertEquals(60 to 30, usage.input to usage.output)
        assertEquals(30, usage.cachedInput)
        val plain = openAITokensUsageNormalizer(100, 50)
        assertEquals(100 to 50, plain.input to plain.output)
        // Without reasoningTokens, reasoning stays null rather than 0.
        assertNull(plain.reasoning)
    }
}

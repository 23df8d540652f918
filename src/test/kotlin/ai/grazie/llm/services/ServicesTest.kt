/*
 * Tests the default members of LLMServiceProvider and LLMService with a provider that serves two
 * OpenAI profiles through one test service. The service streams back the temperature from the
 * LLMConfig it receives as its only text. It embeds each text as a one-element vector holding the
 * text's length. This shows which config and text reached the overridden methods through the
 * deprecated and lookup paths.
 */
package ai.grazie.llm.services

import ai.grazie.emb.DoubleTextEmbedding
import ai.grazie.llm.provider.openai.profile.OpenAILLMProfile
import ai.grazie.model.llm.chat.metadata.LlmRequestContext
import ai.grazie.model.llm.chat.v5.LLMChat
import ai.grazie.model.llm.chat.v5.LLMChatUserMessage
import ai.grazie.model.llm.data.stream.LLMStreamData
import ai.grazie.model.llm.data.stream.LLMStreamText
import ai.grazie.model.llm.embedding.LLMEmbeddingData
import ai.grazie.model.llm.parameters.LLMConfig
import ai.grazie.model.llm.parameters.LLMParameters
import ai.grazie.model.llm.profile.LLMProfile
import ai.grazie.model.llm.profile.LLMProfileID
import ai.grazie.utils.attributes.Attributes
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ServicesTest {
    /** The library's caller implements the service; this one answers with the temperature it got. */
    private class TemperatureService(override val profile: LLMProfile) : LLMService {
        override val name: String = "temperature"

        override suspend fun chat(chat: LLMChat, config: LLMConfig, requestContext: LlmRequestContext): Flow<LLMStreamData> =
            flowOf(LLMStreamText("${config.temperature}"))

        /**
         * chatResponses forwards to chat, so both deprecated overloads are checked against the
         * same reply.
         */
        override suspend fun chatResponses(chat: LLMChat, config: LLMConfig, requestContext: LlmRequestContext): Flow<LLMStreamData> =
            chat(chat, config, requestContext)

        override suspend fun embedWithMetadata(text: List<String>, config: LLMConfig, requestContext: LlmRequestContext) =
            LLMEmbeddingData(text.map { DoubleTextEmbedding(listOf(it.length.toDouble())) })
    }

    private val provider = object : LLMServiceProvider {
        // Only these two profiles are served. O1 is not among them, so isSupportedProfile is false
        // for it.
        override val profiles: List<LLMProfile> = listOf(OpenAILLMProfile.Chat.GPT4o, OpenAILLMProfile.Embedding.Small)
        override fun service(profile: LLMProfile): LLMService = TemperatureService(profile)
    }

    @Test
    fun `provider finds profiles and services by id`() {
        val gpt4o = OpenAILLMProfile.Chat.GPT4o
        assertSame(gpt4o, provider.profile(gpt4o.id))
        assertSame(gpt4o, provider.getChats(gpt4o.id)?.profile)
        // getChats and getResponses give a service for a listed id, with the requested profile,
        // and null for an unknown id.
        assertSame(gpt4o, provider.getResponses(gpt4o.id)?.profile)
        val unknown = LLMProfileID("unknown")
        assertNull(provider.getChats(unknown))
        assertNull(provider.getResponses(unknown))
        assertFalse(provider.supportsChats(unknown))
        assertTrue(provider.isSupportedProfile(OpenAILLMProfile.Embedding.Small))
        assertFalse(provider.isSupportedProfile(OpenAILLMProfile.Chat.O1))
    }

    @Suppress("DEPRECATION")
    @Test
    fun `deprecated Attributes overloads delegate through toLLMConfig`() = runBlocking {
        val service = provider.service(OpenAILLMProfile.Chat.GPT4o)
        val chat = LLMChat(LLMChatUserMessage("hi"))
        // The deprecated overloads take Attributes. The reply "0.5" shows that the temperature was
        // carried into LLMConfig.temperature on its way to the overridden chat.
        val parameters = Attributes.empty.put(LLMParameters.temperature, 0.5)
        assertEquals(listOf<LLMStreamData>(LLMStreamText("0.5")), service.chat(chat, parameters).toList())
        assertEquals(listOf<LLMStreamData>(LLMStreamText("0.5")), service.chatResponses(chat, parameters).toList())
        // embed of "hello" gives the vector [5.0], the text's length, which shows the single text
        // was passed on as a one-element list.
        assertEquals(DoubleTextEmbedding(listOf(5.0)), service.embed("hello"))
    }
}
